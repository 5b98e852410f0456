/*
 * Polls the server for likes and stores them locally. start schedules searchLikes on a Timer, and
 * searchLikes calls getLikes. getLikes sends a GET with the session token and parses the reply's
 * "data" object into an array of Match. A non-empty result is saved through UserLike.setUsers, and
 * then the registered listener is told that likes exist. dismiss clears the listener and cancels
 * the timer.
 */
package fenverio.matchstars.servico

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import fenverio.matchstars.Uteis.DateUtil
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.BaseResponse
import fenverio.matchstars.model.gson.Match
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

import java.util.Timer
import java.util.TimerTask

object LikesService {
    /**
     * After dismiss this is null, so later poll results are still stored but nobody is notified.
     */
    private var likeListener: LikeListener? = null
    private var timer : Timer? = null
    // A new SessionManager on each use, so it always reads the current application's preferences.
    private val sessionManager get() = SessionManager()

    interface LikeListener{
        fun onHasLikes(hasLikes : Boolean)
    }

    fun setLikeListener(likeListener: LikeListener){
        this.likeListener = likeListener
    }

    fun dismiss(){
        this.likeListener = null
        timer?.cancel()
        timer?.purge()
    }

    /**
     * The first search runs immediately (delay 0), then every 20000 ms, i.e. every 20 seconds, on
     * the timer's own thread. A timer left from an earlier start is cancelled first.
     */
    fun start(){
        timer?.cancel()
        timer = Timer()
        timer?.scheduleAtFixedRate(
            object : TimerTask(){
                override fun run() {
                    searchLikes()
                }
            },
            0, 20000)
    }

    fun searchLikes(){
        getLikes { users, error ->
            if (error == null){
                // A null or empty list stores nothing and does not call the listener; the listener
                // is never called with false here.
                if (users != null && users.isNotEmpty()){
                    UserLike.setUsers(users, sessionManager.getUserInfo("id"), sessionManager.getPaid(), sessionManager.getUserInfo("birth"))
                    likeListener?.onHasLikes(true)
                }
            }

            // Failures from the request or from parsing are only printed, and the next timer tick
            // simply tries again.
            error?.printStackTrace()
        }
    }

    fun getLikes(callBack: (Array<Match>?, Exception?) -> Unit){
        val webService = ServiceInformation("https://service.example/users/getLikes")
        val task = ServiceTask(MatchStarsApplication.instance, webService, "GET", Service.CONTENT_JSON, object : OnWebServiceCompleted{
            override fun onError(dataReceived: ServiceDataReceived) {
                dataReceived.error.printStackTrace()
                callBack(null, dataReceived.error)
            }

            override fun onFinish(dataReceived: ServiceDataReceived) {
                try {
                    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                    val jsonObject = gson.fromJson(dataReceived.json, JsonObject::class.java)
                    // If "data" or "today" is missing, this throws, and the catch passes the
                    // exception to callBack instead of a list.
                    val today = jsonObject.getAsJsonObject("data").get("today")
                    DateUtil.getDateFromString(today.asString)
                    val typeUserList = object : TypeToken<BaseResponse<Array<Match>>>() {
                    }.type
                    // The matches come from a BaseResponse built out of the inner "data" object,
                    // not the whole reply.
                    val matchList:BaseResponse<Array<Match>> = gson.fromJson(jsonObject.getAsJsonObject("data"), typeUserList)
                    callBack(matchList.data, null)
                } catch (exception : Exception){
                    callBack(null, exception)
                }
            }
        })
        // The session token is the only value sent with the request.
        task.execute(ServiceDataSent(sessionManager.getUserInfo("token")))
    }
}
