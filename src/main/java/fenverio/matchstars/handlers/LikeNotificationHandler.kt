/*
 * Handles an incoming like by passing a notification title, text and channel id from string
 * resources to FCMMessageListener.showNotification, then posting the same LikeNotification on
 * LikeBus for subscribers.
 */
package fenverio.matchstars.handlers

import android.content.Context
import fenverio.matchstars.R
import fenverio.matchstars.bus.LikeBus
import fenverio.matchstars.model.LikeNotification
import fenverio.matchstars.servico.fcm.FCMMessageListener
import kotlin.random.Random

class LikeNotificationHandler(val context: Context,
                              val likeNotification: LikeNotification): IHandler {
    companion object {
        private val TAG = LikeNotificationHandler::class.java.name

    }

    override fun handle() {

        // The notification id comes from Random.nextInt(0, 100), which yields 0 to 99 because the
        // upper bound is exclusive.
        FCMMessageListener.showNotification(context, Random.nextInt(0, 100),
                context.getString(R.string.new_message_received),
                context.getString(R.string.new_like),
                context.getString(R.string.channel_match_id)
            )
        LikeBus.getInstance().post(likeNotification)
    }
}
