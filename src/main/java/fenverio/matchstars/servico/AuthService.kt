/*
 * Sends each user, login and phone-verification request to the backend through a ServiceTask that
 * is built on the application instance with JSON content type and started at once. Each method
 * builds the request body, either with Gson from a model or map or as a raw string, then picks the
 * URL and HTTP verb. It turns the OnWebServiceCompleted outcome into a Kotlin callback: onError
 * always goes through ServiceError.parseServiceDataReceived, and onFinish parses the reply. No
 * state is kept between calls, and every call creates its own Gson.
 */
package fenverio.matchstars.servico

import android.os.AsyncTask
import com.google.gson.Gson
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.APIResponse
import fenverio.matchstars.model.gson.Usuario
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted
import org.json.JSONObject

object AuthService {

    /**
     * The Facebook id and token go into the path and query string as given, and no body is sent
     * because execute() gets no arguments; the started task is returned so the caller can keep or
     * cancel it.
     */
    fun checkIfUserExists(fbId: String, fbToken: String, callback: (user: Usuario?, error: ServiceError?) -> Unit): AsyncTask<*, *, *> {

        return ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/users/${fbId}?facebook_key=${fbToken}"),
                "GET",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        // The user comes from the data field of the APIResponse envelope, and the
                        // error argument is always null on this path.
                        val response = Gson().fromJson(dataReceived.json, APIResponse::class.java)
                        callback(response.data, null)
                    }
                }).execute()
    }

    fun signUpFromFacebook(usuario: Usuario, callback: (user: Usuario?, error: ServiceError?) -> Unit) {

        // The whole Usuario is serialized as the POST body, so every field Gson can reach on it is
        // sent.
        val json = Gson().toJson(usuario)

        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/users"),
                "POST",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    // Unlike the other handlers, dataReceived is nullable here, and when it is
                    // null the callback is not invoked at all.
                    override fun onFinish(dataReceived: ServiceDataReceived?) {
                        dataReceived?.let { dr ->
                            val apiResponse = Gson().fromJson(dr.json, APIResponse::class.java)
                            callback(apiResponse.data, null)
                        }
                    }
                }).execute(ServiceDataSent(json, null));
    }

    /**
     * Builds the same body as signUpFromFacebook, but sends it to the signup route.
     */
    fun signUp(usuario: Usuario, callback: (user: Usuario?, error: ServiceError?) -> Unit) {
        val json = Gson().toJson(usuario)

        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/users/signup"),
                "POST",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        val response = Gson().fromJson(dataReceived.json, APIResponse::class.java)
                        callback(response.data, null)
                    }
                }).execute(ServiceDataSent(json, null));
    }

    fun login(email: String, password: String, callback: (user: Usuario?,
                                                          error: ServiceError?) -> Unit): AsyncTask<ServiceDataSent, Void, ServiceDataReceived>? {

        // mapOf with two pairs keeps insertion order, so the body is serialized as
        // {"email":...,"password":...} in that order.
        val map = mapOf("email" to email, "password" to password)
        val json = Gson().toJson(map)

        // The started task is returned so the caller can hold or cancel the request.
        return ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/users/login"),
                "POST",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        val response = Gson().fromJson(dataReceived.json, APIResponse::class.java)
                        callback(response.data, null)
                    }
                }).execute(ServiceDataSent(json, null));
    }

    /**
     * The phone number is placed in the path and the body is an empty string, so the server gets
     * everything from the URL.
     */
    fun registerPhone(phone: String, callback: (id: String?, error: ServiceError?) -> Unit) {

        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/phone/registration/$phone"),
                "POST",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        try {
                            val json = JSONObject(dataReceived.json)

                            // Reads data.id by hand with org.json instead of mapping through
                            // APIResponse, so only that one field is needed from the reply.
                            val id = json.getJSONObject("data").getString("id")

                            callback(id, null)

                        } catch (e: Exception) {
                            // A missing key or an unparsable body throws, and this turns it into a
                            // ServiceError with the response code and the exception, so the
                            // callback still gets exactly one answer.
                            callback(null, ServiceError(dataReceived.responseCode, e))
                        }
                    }
                }).execute(ServiceDataSent(""));
    }

    /**
     * The id goes in the path, with phone and code in the JSON body.
     */
    fun checkPhoneCode(id: String, phone: String, code: String, callback: (error: ServiceError?) -> Unit) {
        val map = mapOf("phone" to phone, "code" to code)
        val json = Gson().toJson(map)

        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/phone/checkCode/$id"),
                "POST",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        // Success carries no payload, so callback(null) only signals that the
                        // request finished without error.
                        callback(null)
                    }
                }).execute(ServiceDataSent(json, null));
    }

    fun saveUserLogin(callback: (error: ServiceError?) -> Unit) {
        ServiceTask(MatchStarsApplication.instance, ServiceInformation("https://api.service.example/users/userlogin"),
                "POST",
                Service.CONTENT_JSON,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        callback(null)
                    }
                }).execute(ServiceDataSent(SessionManager.getToken()));
    }

}
