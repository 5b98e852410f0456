/*
 * Receives Firebase Cloud Messaging data payloads and routes each one to a chat path or a
 * notification path. If the "notification" entry is missing or blank, the "message" entry is
 * parsed as a ChatMessage, saved, posted on ChatBus, added to the badge counter and possibly shown
 * through showNotification. Otherwise the payload's type selects a match, unmatch or like handler.
 * The companion functions take Gson and Context as parameters, so callers outside the service can
 * use them. New tokens are sent to TokenService only when the session holds a user id.
 */
package fenverio.matchstars.servico.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import fenverio.matchstars.Activities.ChatActivity
import fenverio.matchstars.Adapters.ChatMessageTypeAdapter
import fenverio.matchstars.R
import fenverio.matchstars.Uteis.Geral
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.bus.ChatBus
import fenverio.matchstars.handlers.IHandler
import fenverio.matchstars.handlers.LikeNotificationHandler
import fenverio.matchstars.handlers.MatchNotificationHandler
import fenverio.matchstars.handlers.UnmatchNotificationHandler
import fenverio.matchstars.model.GCMNotification
import fenverio.matchstars.model.LikeNotification
import fenverio.matchstars.model.MatchNotification
import fenverio.matchstars.model.UnmatchNotification
import fenverio.matchstars.model.sqlite.BaseUser
import fenverio.matchstars.model.sqlite.ChatMessage
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.TokenService

import java.lang.reflect.Modifier

class FCMMessageListener : FirebaseMessagingService() {
    companion object {
        private val TAG = FCMMessageListener::class.java.simpleName
        /**
         * The id is fixed, so each new chat notification replaces the one already shown instead of
         * adding another.
         */
        private  val CHAT_NOTIFICATION_ID = 2

        fun showNotification(context: Context,id: Int, title: String, message: String, channel: String, resultPendingIntent: PendingIntent? = null) {
            Log.d("showNotificationMessage", "Entrei!")
            // The channel is only used on Android O and later; older versions use the channel-less
            // builder and ignore it.
            val notificationCompat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context.applicationContext, channel)
            } else {
                NotificationCompat.Builder(context.applicationContext)
            }
            notificationCompat.setSmallIcon(R.drawable.match_white)
            notificationCompat.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // The light blinks 600 ms on and 600 ms off, and the vibration pattern is no delay
            // followed by 400 ms of vibration.
            notificationCompat.setLights(Color.argb(255, 193, 0, 232), 600, 600)
            notificationCompat.setVibrate(longArrayOf(0, 400))
            notificationCompat.setAutoCancel(true)
            notificationCompat.setContentTitle(title)
            // Priority is only set below O, because from O onward importance comes from the
            // notification channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationCompat.priority = Notification.PRIORITY_MAX
            }
            notificationCompat.setContentText(message)

            // Without a PendingIntent, tapping the notification opens nothing.
            if (resultPendingIntent != null) {
                notificationCompat.setContentIntent(resultPendingIntent)
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Calling notify with an id that is already showing updates that notification in
            // place.
            notificationManager.notify(id, notificationCompat.build())

        }

        fun processMessage(message: String?, gson: Gson, notify: Boolean, context: Context) {
            if (message != null) {
                Log.d(TAG, message)
                Log.d(TAG, "mensagem")
                // Gson returns null for empty input, and that case is skipped by the null check
                // below.
                val chatMessage = gson.fromJson(message, ChatMessage::class.java)
                if (chatMessage != null) {
                    // The message is saved before any notification, bus post or badge change
                    // happens.
                    chatMessage.save()
                    if (notify) {
                        val toUser = chatMessage.toUser
                        val toUserId = toUser.userId
                        // No notification appears when the recipient's userId matches the chat the
                        // application marks as active.
                        if (toUserId != (context.applicationContext as MatchStarsApplication).activeChatFbId) {
                            // Any stored value under NOT_MSG turns chat notifications off; only an
                            // absent key lets them show.
                            val messagesOff = Geral.loadSharedPreference(context.applicationContext,"NOT_MSG",null)
                            if(messagesOff == null) {
                                showChatNotification(chatMessage, context)
                            }
                        }
                    }
                    // The bus post and the badge increment happen even when notify is false or no
                    // notification was shown.
                    ChatBus.getInstance().post(chatMessage)
                    (context.applicationContext as MatchStarsApplication).badgeCounter+=1
                }
            }
        }

        fun showChatNotification(message: ChatMessage, context: Context) {
            Log.d("showNotificationMessage", "Entrei!")
            val intent = Intent(context, ChatActivity::class.java)
            // The chat to open is the other party: if the session's "id" equals toUser's id, the
            // target is fromUser, otherwise toUser.
            val user = if(message.toUser.id.toString().equals(SessionManager().getUserInfo("id")))
                message.fromUser else message.toUser
            val bundle = Bundle()
            bundle.putLong("userId", user.userId!!)
            intent.putExtras(bundle)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every chat notification share one
            // PendingIntent, whose extras are replaced by the latest userId.
            val resultPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            // The match is marked unread before notifying; any exception here is logged, and the
            // notification is still shown.
            try {
                val match = UserMatch.findUniqueMatch(message.fromUser.userId, message.toUser.userId)
                match.unread = true
                match.save()
            } catch (e: Exception) {
                Log.e("FCMMessageListener.erro", e.toString())
            }
            // The two strings are joined with no separator between them.
            val title = context.getString(R.string.new_message_received) +
                    context.getString(R.string.new_message)
            val msg = "${message.fromUser.name}: ${message.messageText}"
            // The active chat is checked again, against both the other party's id and facebookId.
            if (MatchStarsApplication.instance.activeChatFbId != user.id &&
                    MatchStarsApplication.instance.activeChatFbId !=
                    user.facebookId) {
                showNotification(context,CHAT_NOTIFICATION_ID, title, msg, context.getString(R.string.channel_chat_id),resultPendingIntent)

            }
        }

        fun processNotification(notification: String?, gson: Gson, context: Context) {
            if (notification != null) {
                val session = SessionManager()
                Log.d(TAG, notification)
                try {
                    // The payload is parsed twice: first as GCMNotification to read its type, then
                    // as the specific class for that type.
                    val generalNotification = gson.fromJson(notification, GCMNotification::class.java)
                    val handler: IHandler? = when (generalNotification.type) {
                        "match" -> {
                            // Only match notifications can be turned off, by any stored NOT_MATCH
                            // value; unmatch and like are always handled.
                            val matchesOff = Geral.loadSharedPreference(context.applicationContext,"NOT_MATCH",null)
                            if(matchesOff == null) {
                                val matchNotification = gson.fromJson(notification, MatchNotification::class.java)
                                MatchNotificationHandler(session, matchNotification)
                            } else null

                        }
                        "unmatch" -> {
                            val unmatchNotification = gson.fromJson(notification, UnmatchNotification::class.java)
                            UnmatchNotificationHandler(session, unmatchNotification)
                        }
                        "like" -> {
                            val likeNotification = gson.fromJson(notification, LikeNotification::class.java)
                            LikeNotificationHandler(context, likeNotification)
                        }
                        else -> null
                    }
                    handler?.handle()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // Both "message" and "notification" are read from the data map, not from an FCM
        // notification payload.
        val data = remoteMessage!!.data["message"]
        val notification = remoteMessage.data["notification"]
        // Final, transient and static fields are skipped, and dates use the day-only format, so
        // any time of day is dropped.
        val gson = GsonBuilder()
            .registerTypeAdapter(ChatMessage::class.java, ChatMessageTypeAdapter())
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .setDateFormat("yyyy-MM-dd")
            .create()
        // A missing or blank "notification" entry sends the payload down the chat path with notify
        // set to true; a null "message" is ignored there.
        if(notification == null || notification.isBlank()){
            processMessage(data, gson, true, this)
            return
        }
        processNotification(notification, gson, this)

    }

    override fun onNewToken(token: String?) {
        System.out.print("TOKEN GENERATED")
        System.out.print(token)
        super.onNewToken(token)
        if (token != null) {
            val userId = SessionManager().getUserInfo("id")
            // With no logged-in user id, the token is not sent here, and the empty callback
            // ignores the result.
            if(userId !=null && !userId.isBlank()){
                TokenService.sendTokenGCM(userId, token) {

                }
            }
        }

    }
}
