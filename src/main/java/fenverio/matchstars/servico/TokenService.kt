/*
 * Registers and removes this device's Firebase Cloud Messaging token on the backend.
 * registrarTokenGCM gets the token from FirebaseInstanceId asynchronously and hands it to
 * sendTokenGCM. sendTokenGCM posts the token with the user id and, on success, stores it locally
 * under "gcmToken". deletarTokenGCM removes a given token by placing it in the URL path.
 */
package fenverio.matchstars.servico

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.FCMToken
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

object TokenService {

    fun registrarTokenGCM(userId: String, callback: (error: ServiceError?) -> Unit) {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()

        // Only a success listener is attached. If the lookup fails or yields a null or empty
        // token, callback is never invoked.
        firebaseInstanceId.instanceId
                .addOnSuccessListener { instanceIdResult ->
                    if (!instanceIdResult?.token.isNullOrEmpty()) {
                        sendTokenGCM(userId, instanceIdResult?.token!!) { error ->
                            callback(error)
                        }
                    }
                }
    }

    fun sendTokenGCM(userId: String, token: String, callback: (error: ServiceError?) -> Unit) {
        val fcmToken = FCMToken(userId, token)
        // The FCMToken holding the user id and token is serialized to JSON and becomes the POST
        // body.
        val data = Gson().toJson(fcmToken)


        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://backend.example/users/gcm"), "POST", Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived?) {
                        // The token is stored only after the server accepts it, and before the
                        // callback runs, so the stored value is in place when the caller hears of
                        // success.
                        SessionManager().putKey("gcmToken", token)

                        callback(null)
                    }
                }
        ).execute(ServiceDataSent(data, SessionManager.getToken()))
    }

    fun deletarTokenGCM(tokenGCM: String, callback: (error: ServiceError?) -> Unit) {

        // The token travels in the URL path, and the request carries only the session token, with
        // no body.
        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://backend.example/users/gcm/$tokenGCM"), "DELETE", Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived?) {
                        callback(null)
                    }
                }
        ).execute(ServiceDataSent(SessionManager.getToken()))
    }
}
