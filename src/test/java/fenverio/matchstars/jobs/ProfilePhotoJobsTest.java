/*
 * Robolectric tests that drive the profile screens end to end against the shared backend object
 * from AppTest. Each test seeds one user, a session token and one URL photo through login, then
 * opens a SubFragmentActivity chosen by its fragmentId extra. It performs taps, dialog choices and
 * gallery picks, and waits until the backend and SessionManager show the change. Helpers read the
 * backend under its lock (photoAt, me), answer the screen's gallery request with a real JPEG file,
 * and tap RecyclerView rows with synthetic touch events. Every test that calls photoAt or me calls
 * login first, since both filter by the userId that login sets.
 */
package fenverio.matchstars.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;
import fenverio.matchstars.Activities.MainActivity;
import fenverio.matchstars.Activities.PrivacyPolicy;
import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.AppTest;
import fenverio.matchstars.Fragments.EmailInputFragment;
import fenverio.matchstars.Fragments.StatureInputFragment;
import fenverio.matchstars.Fragments.UserProfileFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.servico.ServiceError;
import fenverio.matchstars.servico.UserAPI;
import kotlin.Unit;

/** Jobs 23-27: edit profile, Facebook album photos, the older photo editor, stature/email inputs, privacy policy. */
public class ProfilePhotoJobsTest extends AppTest {

    /**
     * First user id of the run: a fixed base plus the clock modulo ten million, times ten, so runs
     * started at different times use different ids. For example, a clock ending in 1234567 gives
     * 770000000 + 12345670 = 782345670. login increments it, so ids never repeat within one JVM.
     */
    private static long next = 770000000L + (System.currentTimeMillis() % 10000000L) * 10;

    static {
        // Runs once when the class is loaded, before any test method.
        JdkGraphGet.install();
    }

    /**
     * Set by the latest login call. Calling login twice, as emailUsedByAnotherUserIsNotSaved does,
     * switches photoAt and me to the second user.
     */
    private long userId;
    private String token;

    /** A user on the server with a URL photo in the given slot, and their stored session. */
    private long login(int photoSlot, boolean fromFacebook) {
        // Takes the next unused id and derives a token from it, so each user gets its own session
        // key.
        userId = next++;
        token = "tok-f-" + userId;
        // Holding the backend lock makes the user, its session and its photo appear together to
        // any other code that also locks the backend.
        synchronized (backend) {
            BackendStandIn.User u = new BackendStandIn.User(userId);
            u.name = "Ana";
            u.gender = "f";
            u.stature = 1.70;
            u.email = "f" + userId + "@example.com";
            u.date_birth = "1990-05-05";
            backend.users.put(userId, u);
            backend.sessions.put(token, userId);
            BackendStandIn.Photo p = new BackendStandIn.Photo();
            // The photo id is userId times ten, and login returns it so tests can check that a
            // slot keeps its id. For example, userId 782345670 gives photo id 7823456700.
            p.photoId = userId * 10;
            p.userId = userId;
            // Position is zero-based: tile photo1 is position 0 and photo2 is position 1. So
            // login(1, ...) leaves the first tile empty.
            p.position = photoSlot;
            p.url = "https://server.example/photos/none/" + userId;
            backend.photos.add(p);
        }
        // The stored session matches the backend record, with height 1.70 and gender "f".
        // fromFacebook is written as the text "true" or "false".
        SessionManager s = new SessionManager();
        s.putKey("isLoggedIn", "true");
        s.putKey("id", String.valueOf(userId));
        s.putKey("token", token);
        s.putKey("userName", "Ana");
        s.putKey("stature", "1.70");
        s.putKey("gender", "f");
        s.putKey("fromFacebook", String.valueOf(fromFacebook));
        return userId * 10;
    }

    /**
     * Scans all photos and returns the first one of the current user at that position, or null.
     * Tests use null to detect that a delete reached the backend.
     */
    private BackendStandIn.Photo photoAt(int slot) {
        synchronized (backend) {
            for (BackendStandIn.Photo p : backend.photos)
                if (p.userId == userId && p.position == slot)
                    return p;
        }
        return null;
    }

    /**
     * Takes the lock only for the lookup. Callers read the returned record's fields afterwards
     * without holding it.
     */
    private BackendStandIn.User me() {
        synchronized (backend) {
            return backend.users.get(userId);
        }
    }

    /**
     * Reuses the caller's intent, so extras such as photoId and position reach the screen. The
     * intent is changed in place: its component is set and fragmentId is overwritten. setup()
     * takes the activity through create, start and resume.
     */
    private static SubFragmentActivity sub(int fragmentId, Intent extras) {
        Intent i = extras != null ? extras : new Intent();
        i.setClass(RuntimeEnvironment.getApplication(), SubFragmentActivity.class);
        i.putExtra("fragmentId", fragmentId);
        return Robolectric.buildActivity(SubFragmentActivity.class, i).setup().get();
    }

    /**
     * The screen that sub builds places its fragment in subFragmentContainer.
     */
    private static Fragment fragmentOf(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.subFragmentContainer);
    }

    /** A tap lands on the slot's inner container, which holds the slot's click listener. */
    private static void tapSlot(Activity a, int slotId) {
        a.findViewById(slotId).findViewById(R.id.container).performClick();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    /**
     * Assumes the newest dialog is an AlertDialog; any other dialog type makes the cast throw.
     */
    private static void confirmLatestAlert() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The gallery's answer to the pick the screen asked for: a picked JPEG file. */
    private static void pickFromGallery(Activity a) throws Exception {
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File f = File.createTempFile("pick", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /**
     * Waits until the row is laid out, then sends DOWN and UP at its centre 50 ms apart through
     * the RecyclerView's own touch dispatch. For example, a row spanning left 0 to width 200 and
     * top 100 to height 80 is tapped at (100, 140).
     */
    private static void tapItem(RecyclerView rv, int pos) {
        waitFor(() -> rv.getLayoutManager().findViewByPosition(pos) != null);
        View child = rv.getLayoutManager().findViewByPosition(pos);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- Job 23: edit profile

    @Test
    public void editProfileUploadsDeletesAndSavesProfile() throws Exception {
        // The seeded photo is at position 1, the second tile.
        login(1, false);
        SubFragmentActivity a = sub(66548213, null);
        Fragment f = fragmentOf(a);
        // Waits until the screen has loaded the one seeded photo.
        waitFor(() -> ((UserProfileFragment) f).getUserPhotos().size() == 1);

        // Uploads to the empty first tile. The wait below needs both the backend row at position 0
        // and the fragment's selection back at -1, which marks the upload as finished on the
        // screen.
        tapSlot(a, R.id.photo1);
        click(ShadowDialog.getLatestDialog(), R.id.userPhotosAddCameraRollButton);
        pickFromGallery(a);
        waitFor(() -> photoAt(0) != null && ((UserProfileFragment) f).getSelectedPos() == -1);

        tapSlot(a, R.id.photo2);
        click(ShadowDialog.getLatestDialog(), R.id.userPhotosDeleteButton);
        // Requests that lock the backend wait while this block holds the lock, so the delete and
        // the third-slot upload are in flight at the same time.
        synchronized (backend) {
            // While the delete is on its way, the user picks a photo for the third slot.
            confirmLatestAlert();
            // Runs pending main-thread work from the confirm before the next tile is tapped.
            shadowOf(Looper.getMainLooper()).idle();
            tapSlot(a, R.id.photo3);
            click(ShadowDialog.getLatestDialog(), R.id.userPhotosAddCameraRollButton);
            pickFromGallery(a);
        }
        // Waits for the delete to be applied, the upload to finish, and AppTest to report no
        // requests pending.
        waitFor(() -> photoAt(1) == null && ((UserProfileFragment) f).getSelectedPos() == -1 && requestsIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // The emptied second tile offers no delete, and the newly filled third tile does.
        tapSlot(a, R.id.photo2);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.userPhotosDeleteButton).getVisibility());
        tapSlot(a, R.id.photo3);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.userPhotosDeleteButton).getVisibility());
        click(ShadowDialog.getLatestDialog(), R.id.userPhotosCancelarTextView);

        // Changes gender, visibility, phrase and height. Confirming saves them to both the backend
        // and the session, then starts MainActivity.
        a.findViewById(R.id.radioMale).performClick();
        a.findViewById(R.id.switchHiddenProfile).performClick();
        ((EditText) a.findViewById(R.id.editPhrase)).setText("Stars align");
        ((EditText) a.findViewById(R.id.editHeight)).setText("1.82");
        a.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("m", me().gender);
        // The hidden-profile switch is stored as the text "yes".
        assertEquals("yes", me().hidden);
        assertEquals("Stars align", me().phrase);
        assertEquals(1.82, me().stature, 1e-9);
        SessionManager s = new SessionManager();
        assertEquals("m", s.getUserInfo("gender"));
        assertEquals("yes", s.getUserInfo("hiddenProfile"));
        assertEquals("1.82", s.getUserInfo("stature"));
        assertEquals("Stars align", s.getUserInfo("phrase"));

        // A failed photo list still answers the caller.
        AtomicReference<ServiceError> failed = new AtomicReference<>();
        // Id "1" is below every seeded id, and the callback still runs, with a ServiceError
        // carrying code 404.
        UserAPI.INSTANCE.getUserPhotos("1", (photos, error) -> {
            failed.set(error);
            return Unit.INSTANCE;
        });
        waitFor(() -> failed.get() != null);
        assertEquals(404, failed.get().getCode());
    }

    // ---- Job 24: photos from Facebook albums

    @Test
    public void facebookAlbumPhotoReplacesSlotPhotoAndReturnsToEditProfile() {
        // The seeded photo is at position 2, the third tile, and the session marks the user as
        // coming from Facebook.
        long oldPhotoId = login(2, true);
        String fbToken = "fb-f-" + userId;
        // Registers a Facebook user under its own token with one album holding two photo URLs.
        backend.putFacebookUser(fbToken, "5" + userId, "Ana", "fb" + userId + "@example.com", "05/05/1990", "female");
        backend.putFacebookAlbum(fbToken, "1" + userId, "Trips",
                Arrays.asList("https://server.example/photos/none/a1", "https://server.example/photos/none/a2"));
        // Sets the current access token to that token with the user_photos permission, which the
        // album screens use.
        AccessToken.setCurrentAccessToken(new AccessToken(fbToken, "000000000000000", "5" + userId,
                Arrays.asList("public_profile", "user_photos"), null, null, null, null, null));

        SubFragmentActivity profile = sub(66548213, null);
        waitFor(() -> ((UserProfileFragment) fragmentOf(profile)).getUserPhotos().size() == 1);
        tapSlot(profile, R.id.photo3);
        click(ShadowDialog.getLatestDialog(), R.id.userPhotosAddFacebookButton);
        // Choosing Facebook for a filled tile starts the album screen with that tile's existing
        // photo id.
        Intent toAlbums = shadowOf(profile).getNextStartedActivity();
        assertEquals(oldPhotoId, toAlbums.getLongExtra("photoId", 0));

        // The album screen is built from the very intent the profile started, so the photo id
        // travels on.
        SubFragmentActivity albums = sub(65481, toAlbums);
        RecyclerView albumList = albums.findViewById(R.id.userAlbumRecyclerView);
        waitFor(() -> albumList.getAdapter().getItemCount() == 1);
        // Opening the album starts the photo grid with fragmentId 112584, built in turn from that
        // intent.
        tapItem(albumList, 0);
        Intent toPhotos = shadowOf(albums).getNextStartedActivity();
        assertEquals(112584, toPhotos.getIntExtra("fragmentId", 0));

        SubFragmentActivity photos = sub(112584, toPhotos);
        RecyclerView grid = photos.findViewById(R.id.userAlbumRecyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // Taps the second photo, a2.
        tapItem(grid, 1);
        waitFor(() -> shadowOf(photos).peekNextStartedActivity() != null);
        Intent back = shadowOf(photos).getNextStartedActivity();
        // Other activities may have been started first; the loop drops them until it reaches the
        // return to edit profile.
        while (back.getIntExtra("fragmentId", 0) != 66548213)
            back = shadowOf(photos).getNextStartedActivity();
        assertEquals(SubFragmentActivity.class.getName(), back.getComponent().getClassName());
        // The slot keeps its photo id and only its URL changes, so the pick replaced the photo
        // rather than adding one.
        BackendStandIn.Photo p = photoAt(2);
        assertEquals(oldPhotoId, p.photoId);
        assertEquals("https://server.example/photos/none/a2", p.url);
    }

    // ---- Job 25: older photo editor

    @Test
    public void olderEditorUploadsDeletesSavesAndPassesSlotPhotoToAlbums() throws Exception {
        // The seeded photo is at position 2, the userPhoto3 tile.
        long oldPhotoId = login(2, true);
        SubFragmentActivity a = sub(6548213, null);
        // Waits until the screen has finished loading, which stores profilePhotoLink in the
        // session.
        waitFor(() -> new SessionManager().getUserInfo("profilePhotoLink") != null);

        // A filled tile passes its photo id to the album screen. The empty userPhoto2 tile passes
        // -1.
        a.findViewById(R.id.userPhoto3).performClick();
        a.findViewById(R.id.userPhotosAddFacebookButton).performClick();
        assertEquals(oldPhotoId, shadowOf(a).getNextStartedActivity().getLongExtra("photoId", 0));
        a.findViewById(R.id.userPhoto2).performClick();
        a.findViewById(R.id.userPhotosAddFacebookButton).performClick();
        assertEquals(-1, shadowOf(a).getNextStartedActivity().getLongExtra("photoId", 0));

        // A picked file that can no longer be read: the upload error, shown on the screen.
        a.findViewById(R.id.userPhoto2).performClick();
        a.findViewById(R.id.userPhotosAddCameraRollButton).performClick();
        // The URI names a file that does not exist, so the upload fails.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/gone/pick.jpg"))));
        // Waits for the failed request to finish, then runs main-thread work so the error dialog
        // is shown.
        waitFor(AppTest::requestsIdle);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.photo_upload_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The main photo tile is position 0. After the upload, the session's profilePhotoLink
        // equals the backend URL.
        a.findViewById(R.id.userPhotosMainPhoto).performClick();
        a.findViewById(R.id.userPhotosAddCameraRollButton).performClick();
        pickFromGallery(a);
        waitFor(() -> photoAt(0) != null && photoAt(0).url.equals(new SessionManager().getUserInfo("profilePhotoLink")));

        a.findViewById(R.id.userPhoto3).performClick();
        a.findViewById(R.id.userPhotosDeleteButton).performClick();
        confirmLatestAlert();
        waitFor(() -> photoAt(2) == null);

        ((EditText) a.findViewById(R.id.editText_stature)).setText("182");
        ((EditText) a.findViewById(R.id.txtPhrase)).setText("Older editor");
        a.onBackPressed();
        waitFor(a::isFinishing);
        assertEquals(1.82, me().stature, 1e-9);
        assertEquals("Older editor", me().phrase);
        assertEquals("1.82", new SessionManager().getUserInfo("stature"));
    }

    @Test
    public void photoViewConfirmReplacesSlotPhotoAndOpensEditor() {
        // The photo view gets the new URL, the slot's photo id and position 1 as extras.
        long oldPhotoId = login(1, true);
        Intent i = new Intent().putExtra("photoUrl", "https://server.example/photos/none/pv")
                .putExtra("photoId", oldPhotoId).putExtra("position", 1);
        SubFragmentActivity a = sub(45215898, i);
        assertEquals("Ana", ((TextView) a.findViewById(R.id.photoViewCardUserName)).getText().toString());
        // Confirming replaces the URL at position 1 while keeping the photo id, then opens the
        // older editor (fragmentId 6548213).
        a.findViewById(R.id.photoViewConfirmButton).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(6548213, shadowOf(a).getNextStartedActivity().getIntExtra("fragmentId", 0));
        assertEquals("https://server.example/photos/none/pv", photoAt(1).url);
        assertEquals(oldPhotoId, photoAt(1).photoId);
    }

    // ---- Height out of range and missing gender are refused on every height screen

    @Test
    public void heightOutOfRangeOrMissingGenderIsRefused() {
        login(0, false);
        SubFragmentActivity profile = sub(66548213, null);
        ((RadioGroup) profile.findViewById(R.id.RadioGroup)).clearCheck();
        profile.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.textViewGenderError).getVisibility());
        profile.findViewById(R.id.radioFemale).performClick();
        ((EditText) profile.findViewById(R.id.editHeight)).setText("3.50");
        profile.findViewById(R.id.buttonConfirm).performClick();
        assertEquals(profile.getString(R.string.value_stature_error),
                String.valueOf(((TextInputLayout) profile.findViewById(R.id.inputHeigh)).getError()));

        SubFragmentActivity older = sub(6548213, null);
        ((EditText) older.findViewById(R.id.editText_stature)).setText("350");
        older.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AtomicBoolean completed = new AtomicBoolean();
        // The stature input keeps its confirm button disabled for 350.
        AppCompatActivity host = host(StatureInputFragment.newInstanse(() -> completed.set(true)));
        ((EditText) host.findViewById(R.id.editText_stature)).setText("350");
        assertFalse(host.findViewById(R.id.btnConfirmar).isEnabled());

        // After pending main-thread work has run, nothing has finished or completed, and the
        // backend height is still the seeded 1.70.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(older.isFinishing());
        assertFalse(completed.get());
        assertEquals(1.70, me().stature, 1e-9);
    }

    // ---- Job 26: stature and email inputs

    private static AppCompatActivity host(Fragment fragment) {
        // A bare AppCompatActivity hosts the fragment in android.R.id.content. commitNow makes the
        // fragment's views exist when this returns.
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return a;
    }

    @Test
    public void statureAndEmailInputsSaveAndComplete() {
        login(0, false);
        // Offline, the user leaves the height screen before its save fails.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<AppCompatActivity> left = Robolectric.buildActivity(AppCompatActivity.class).setup();
        left.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, StatureInputFragment.newInstanse(() -> { })).commitNow();
        ((EditText) left.get().findViewById(R.id.editText_stature)).setText("176");
        left.get().findViewById(R.id.btnConfirmar).performClick();
        // The activity is destroyed while its save is still pending. requestsDone from AppTest
        // then lets that request end before the network is restored, and the backend height is
        // unchanged.
        left.pause().stop().destroy();
        requestsDone();
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(1.70, me().stature, 1e-9);

        AtomicBoolean statureDone = new AtomicBoolean();
        AppCompatActivity a = host(StatureInputFragment.newInstanse(() -> statureDone.set(true)));
        ((EditText) a.findViewById(R.id.editText_stature)).setText("176");
        // 176 cm is accepted, saved as 1.76 in the backend and as "1.76" in the session, and the
        // completion callback runs.
        assertTrue(a.findViewById(R.id.btnConfirmar).isEnabled());
        a.findViewById(R.id.btnConfirmar).performClick();
        waitFor(statureDone::get);
        assertEquals(1.76, me().stature, 1e-9);
        assertEquals("1.76", new SessionManager().getUserInfo("stature"));

        AtomicBoolean emailDone = new AtomicBoolean();
        AppCompatActivity b = host(EmailInputFragment.Companion.newInstanse(() -> emailDone.set(true)));
        EditText email = b.findViewById(R.id.editTextEmail);
        // A malformed address keeps confirm disabled.
        email.setText("not-an-email");
        assertFalse(b.findViewById(R.id.btnConfirm).isEnabled());
        String address = "new" + userId + "@example.com";
        email.setText(address);
        b.findViewById(R.id.btnConfirm).performClick();
        waitFor(emailDone::get);
        assertEquals(address, me().email);
        assertEquals(address, new SessionManager().getUserInfo("email"));
    }

    @Test
    public void emailUsedByAnotherUserIsNotSaved() {
        // The first user's email is taken; the second login makes a new current user who tries to
        // claim it.
        login(0, false);
        String taken = "f" + userId + "@example.com";
        login(0, false);
        AtomicBoolean done = new AtomicBoolean();
        AppCompatActivity b = host(EmailInputFragment.Companion.newInstanse(() -> done.set(true)));
        ((EditText) b.findViewById(R.id.editTextEmail)).setText(taken);
        b.findViewById(R.id.btnConfirm).performClick();
        // The refusal surfaces as the connection error toast. The callback is not run, no email
        // enters the session, and the second user keeps their own email.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(b.getString(R.string.errorConnection), ShadowToast.getTextOfLatestToast());
        assertFalse(done.get());
        assertNull(new SessionManager().getUserInfo("email"));
        assertEquals("f" + userId + "@example.com", me().email);
    }

    // ---- Job 27: privacy policy

    @Test
    public void privacyPolicyShowsTitleAndBackCloses() {
        // The title shows the privacy policy label, and the return button finishes the activity.
        PrivacyPolicy a = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        TextView title = a.findViewById(R.id.subFragmentTitle);
        assertEquals(a.getString(R.string.label_privacy_policy), title.getText().toString());
        a.findViewById(R.id.subFragmentReturnButton).performClick();
        assertTrue(a.isFinishing());
    }
}
