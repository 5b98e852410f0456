/*
 * Turns an incoming match notification into a locally stored match. It stops early when a match
 * for the two ids already exists. Otherwise it works out which user is the other one by comparing
 * ids with the session, saves that user and the match, and deletes likes stored under either id.
 * Finally it posts the match on MatchBus. All steps share one try block, so an exception skips the
 * remaining steps and is only printed.
 */
package fenverio.matchstars.handlers

import android.util.Log
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.bus.MatchBus
import fenverio.matchstars.model.MatchNotification
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.model.sqlite.UserMatch
import java.util.Date

class MatchNotificationHandler(private val sessionManager: SessionManager,
                               private val matchNotification: MatchNotification): IHandler {

    companion object {
        private val TAG = MatchNotificationHandler::class.java.name

    }

    override fun handle() {
        try {
            val userOne = matchNotification.userOne.userId
            val userTwo = matchNotification.userTwo.userId

            Log.d("userOneId", userOne.toString())
            Log.d("userTwoId", userTwo.toString())
            Log.d("EU NO BANCO" , sessionManager.getUserInfo(SessionManager.KEY_USER_ID))
            // The lookup uses the ids in notification order: userOne first, then userTwo.
            val existingMatch = UserMatch.findUniqueMatch(userOne, userTwo)
            if (existingMatch != null) {
                Log.d(TAG , "match exists ! ")
                return
            }

            val userName : String
            val userBirth : Date
            val otherUserId : Long

            // The local user is taken to be userOne when either the stored user id or the stored
            // facebookId string equals userOne's id; otherwise userTwo is assumed local. Example:
            // session id 7, userOne 7 and userTwo 9 give otherUserId 9, with userTwo's name and
            // birth date.
            if (sessionManager.getUserInfo(SessionManager.KEY_USER_ID) == userOne.toString() || sessionManager.getUserInfo("facebookId") == userOne.toString()) {
                userName = matchNotification.userTwo.name
                userBirth = matchNotification.userTwo.dateBirth
                otherUserId = userTwo
                matchNotification.userTwo.saveIfNotExist()
            } else {
                userName = matchNotification.userOne.name
                userBirth = matchNotification.userOne.dateBirth
                otherUserId = userOne
                matchNotification.userOne.saveIfNotExist()
            }

            // The session's user id is parsed with toLong, which throws on a non-numeric value.
            // That jumps to the catch below, so no likes are deleted and nothing is posted.
            val userMatch = UserMatch.saveIfNotExists(sessionManager.getUserInfo(SessionManager.KEY_USER_ID).toLong(), otherUserId,  userName,
                    userBirth, matchNotification.timeStamp, null, null, 0.0, matchNotification.isSuperLike, matchNotification.superLikeMessage)

            // Remove likes from user!
            UserLike.find(userTwo)?.delete()
            // Likes are deleted for both ids, whichever of them is the local user.
            UserLike.find(userOne)?.delete()

            // Reached only when every earlier step finished without throwing.
            openMatchDialog(userMatch)
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }

    /**
     * The dialog is left to MatchBus subscribers; this method only posts the match.
     */
    private fun openMatchDialog(userMatch: UserMatch) {
        MatchBus.getInstance().post(userMatch)
    }


}
