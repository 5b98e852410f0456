/*
 * Undoes a match between two users. cleanMatchUser picks whichever user is not the session user
 * and asks MatchesService to unmatch that id. Inside the callback it deletes the local like, the
 * match rows in both id orders and the conversation's chat messages. It then posts an
 * UnmatchNotification on UnmatchBus and finally calls onFinish. handle only forwards the
 * notification's two users to cleanMatchUser inside a try block.
 */
package fenverio.matchstars.handlers

import android.util.Log
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.bus.UnmatchBus
import fenverio.matchstars.model.UnmatchNotification
import fenverio.matchstars.model.sqlite.BaseUser
import fenverio.matchstars.model.sqlite.ChatMessage
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.MatchesService

class UnmatchNotificationHandler(private val sessionManager: SessionManager,
                                 private val unmatchNotification: UnmatchNotification): IHandler {


    companion object {
        private val TAG = UnmatchNotificationHandler::class.java.name

        /**
         * Placed in the companion so it can run without a handler instance; onFinish defaults to
         * null.
         */
        fun cleanMatchUser(userOne: BaseUser, userTwo: BaseUser, onFinish: (() -> Unit)? = null) {
            // A new SessionManager is built here because the companion cannot reach the handler's
            // own instance.
            val sessionManager = SessionManager()
            // Example: session id 5, userOne 5 and userTwo 8 send 8. If neither id equals the
            // session id, userOne's id is sent.
            val userId = if (userOne.userId.toString() == sessionManager.getUserInfo(SessionManager.KEY_USER_ID)) userTwo.userId.toString()
                               else userOne.userId.toString()
            MatchesService.unmatchUser(userId) { done ->
                val userOneId = userOne.userId
                val userTwoId = userTwo.userId

                Log.d("userOneId", userOneId.toString())
                Log.d("userTwoId", userTwoId.toString())

                // Only the like stored under userOne's id is deleted here.
                UserLike.find(userOneId)?.delete()
                // Both id orders are tried so the match row is removed whichever way round it was
                // stored.
                UserMatch.findUniqueMatch(userOneId, userTwoId)?.delete()
                UserMatch.findUniqueMatch(userTwoId, userOneId)?.delete()

                // Safe calls skip a null conversation and null entries in it.
                ChatMessage.getConversationWithUser(userOne , userTwo)?.forEach { mensagemChat ->
                    mensagemChat?.delete()
                }

                // A new notification built from the same two users is posted only after the local
                // rows are deleted.
                UnmatchBus.getInstance().post(UnmatchNotification(userOne , userTwo))

                onFinish?.invoke()

            }
        }
    }

    override fun handle() {
        try {
            cleanMatchUser(unmatchNotification.userOne, unmatchNotification.userTwo)
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }
}
