/*
 * Sends one like or dislike for a user to the server and then removes that user from a list the
 * caller holds. Both removeUserFromList overloads go through saveData. It builds a single
 * UserSelection from the session user id, the target's id and 'l' or 'd', and calls back once
 * CardsService answers. The list is changed in that callback, after the request, whether it failed
 * or not.
 */
package fenverio.matchstars.Uteis

import android.app.ProgressDialog
import android.content.Context
import android.support.v7.util.SortedList
import android.util.Log
import fenverio.matchstars.R
import fenverio.matchstars.model.gson.UserSelection
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.servico.CardsService

object LikeUtil {

    private fun saveData(context: Context, userLike: UserLike, like: Boolean, callback: () -> Unit) {
        val dialog = ProgressDialog(context)
        dialog.setMessage(context.resources.getString(R.string.message_processing))
        // Only likes show the dialog, and only likes dismiss it; dislikes are sent without one.
        if (like) dialog.show()
        CardsService.sendUserReviews(
            ArrayList<UserSelection>().apply {
                add(
                    UserSelection(
                        SessionManager().getUserInfo(SessionManager.KEY_USER_ID),
                        userLike.user.userId!!.toString(),
                        if (like) 'l' else 'd'
                    )
                )
            },
            {
                if (like) dialog.dismiss()
                if (it == null) {
                    // A null result means success, and only then is a disliked record deleted.
                    if (!like) userLike.delete()
                } else {
                    Log.d("OnError", "falha ao dar dislike no usuario")
                }
                callback()
            }
        )
    }

    fun removeUserFromList(context: Context, data: SortedList<UserLike>, userLike: UserLike, like: Boolean) {
        saveData(context, userLike, like) {
            // indexOf gives a negative value when the item is absent, so a user already removed is
            // skipped.
            if (data.indexOf(userLike) >= 0) {
                data.removeItemAt(data.indexOf(userLike))
            }
        }
    }

    fun removeUserFromList(context: Context, data: MutableList<UserLike>, userLike: UserLike, like: Boolean) {
        saveData(context, userLike, like) {
            if (data.indexOf(userLike) >= 0) {
                data.remove(userLike)
            }
        }
    }
}
