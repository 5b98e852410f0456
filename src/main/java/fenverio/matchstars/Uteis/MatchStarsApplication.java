/*
 * Sets up process-wide services at app start and holds app-level state that is reached through the
 * static instance. onCreate registers notification channels and starts AppsFlyer tracking, the
 * Facebook SDK and ActiveAndroid. It then adds model columns, builds a Picasso instance over
 * OkHttp and starts Crashlytics through Fabric. The badge counter, the chat id and the photo URL
 * cache live here for the life of the process, and instance stays null until onCreate has run.
 */
package fenverio.matchstars.Uteis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import fenverio.matchstars.R;
import fenverio.matchstars.model.sqlite.BaseUser;
import fenverio.matchstars.model.sqlite.UserLike;
import fenverio.matchstars.model.sqlite.UserMatch;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MatchStarsApplication extends MultiDexApplication {

    private final static String APPFLYER = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Built in the constructor, so it exists before onCreate runs.
     */
    public SimpleCache<Long, String> urlsPhotoCache;

    public static MatchStarsApplication instance;

    /**
     * Chat Facebook id set and read through the getter and setter; null until a caller sets one.
     */
    Long activeChatFbId = null;

    /**
     * Reset to 0 in onCreate without being pushed to the launcher. Only setBadgeCounter or
     * updateBadgeCounter send it through ShortcutBadger.
     */
    int badgeCounter;

    public MatchStarsApplication() {
        super();
        urlsPhotoCache = new SimpleCache<>(200L, 500L, 500);
    }

    public Picasso picasso;

    @Override
    public void onCreate() {
        super.onCreate();

        initNotificationChanel();

        instance = this;

        AppsFlyerLib.getInstance().startTracking(this, APPFLYER);

        badgeCounter = 0;

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // ActiveAndroid is initialized before the createIfNeedColumn calls below. Each of those
        // calls names a model class, a column, its SQLite type and a boolean flag.
        ActiveAndroid.initialize(this);

        BaseUser.createIfNeedColumn(BaseUser.class, "phrase", "TEXT", true);
        BaseUser.createIfNeedColumn(BaseUser.class, "distance", "TEXT", false);
        BaseUser.createIfNeedColumn(BaseUser.class, "stature", "REAL", false);
        BaseUser.createIfNeedColumn(BaseUser.class, "from_facebook", "BOOLEAN", false);
        BaseUser.createIfNeedColumn(BaseUser.class, "hidden", "TEXT", false);
        BaseUser.createIfNeedColumn(BaseUser.class, "facebook_id", "INTEGER", false);
        BaseUser.createIfNeedColumn(BaseUser.class, "email", "TEXT", false);
        BaseUser.createIfNeedColumn(UserMatch.class, "new_match", "BOOLEAN", false);
        BaseUser.createIfNeedColumn(UserLike.class, "super_like_message", "TEXT", true);
        BaseUser.createIfNeedColumn(UserMatch.class, "super_like_message", "TEXT", true);
        BaseUser.createIfNeedColumn(UserMatch.class, "is_super_like", "BOOLEAN", false);

        // A dedicated OkHttp client gives Picasso a 5-second connect timeout. Only callers that
        // use this picasso field get that timeout.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(5, TimeUnit.SECONDS);
        picasso = new Picasso.Builder(this).downloader(new OkHttpDownloader(client)).build();

        // disabled(false) builds the Crashlytics core with reporting explicitly switched on.
        final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        // Set up Crashlytics with a custom core
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
    }

    public void updateBadgeCounter() {
        ShortcutBadger.applyCount(getApplicationContext(), badgeCounter);
    }

    public Long getActiveChatFbId() {
        return activeChatFbId;
    }

    public void setActiveChatFbId(Long activeChatFbId) {
        this.activeChatFbId = activeChatFbId;
    }

    public int getBadgeCounter() {
        return badgeCounter;
    }

    public void setBadgeCounter(int badgeCounter) {
        this.badgeCounter = badgeCounter;
        updateBadgeCounter();
    }

    /**
     * NotificationChannel exists only from Android O (API 26), so older versions skip this block.
     * Ids, names and descriptions come from string resources, and both channels use high
     * importance. Creating a channel with an id that already exists on each start does not
     * duplicate it.
     */
    public void initNotificationChanel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // chat
            final CharSequence channelName = getString(R.string.channel_chat_name);
            final String channelDescription = getString(R.string.channel_chat_description);
            final String channelId = getString(R.string.channel_chat_id);

            final NotificationChannel chatChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            chatChannel.setDescription(channelDescription);

            // match
            final CharSequence matchChannelName = getString(R.string.channel_match_name);
            final String matchChannelDescription = getString(R.string.channel_match_description);
            final String matchChannelId = getString(R.string.channel_match_id);

            final NotificationChannel matchChannel = new NotificationChannel(matchChannelId, matchChannelName, NotificationManager.IMPORTANCE_HIGH);
            matchChannel.setDescription(matchChannelDescription);

            // adiciona os canais no sistema
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(chatChannel);
            notificationManager.createNotificationChannel(matchChannel);
        }
    }
}
