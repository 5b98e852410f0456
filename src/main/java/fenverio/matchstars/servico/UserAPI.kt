/*
 * Wraps user-related backend calls so that each one builds a ServiceTask from the application
 * instance, an endpoint, an HTTP method and a content type, and turns its OnWebServiceCompleted
 * events into a Kotlin callback. Requests that carry authorization pass the SessionManager token
 * inside ServiceDataSent, along with a Gson-serialized body where one is sent. Every onError path
 * converts the received data through ServiceError.parseServiceDataReceived. The onFinish paths
 * either report success with a null error or parse the JSON reply with Gson. Photo lookup is
 * delegated to PhotosAPI.obterFotos, and the object keeps no state between calls.
 */
package fenverio.matchstars.servico

import android.graphics.Bitmap
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.APIResponse
import fenverio.matchstars.model.gson.Foto
import fenverio.matchstars.model.gson.Usuario
import fenverio.matchstars.model.gson.matchapi.MatchApiResponseArray
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

object UserAPI {
    /**
     * The task runs with no ServiceDataSent, so no token goes with the image request. The result
     * is read from dataReceived.image because the content type is CONTENT_IMAGE. A null
     * dataReceived reaches the caller as a null image with a null error.
     */
    fun getFacebookImage(uri: Uri, callback: (image: Bitmap?, error: ServiceError?) -> Unit) {
        ServiceTask(
            MatchStarsApplication.instance,
            ServiceInformation(uri.toString()),
            "GET",
            Service.CONTENT_IMAGE,
            object : OnWebServiceCompleted {
                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    callback(dataReceived?.image, null)
                }

                override fun onError(dataReceived: ServiceDataReceived) {
                    callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                }
            }
        ).execute()
    }
    fun atualizarUsuario(usuario: Usuario, callback: (error: ServiceError?) -> Unit){
        // Gson uses the Usuario field names as the JSON keys of the PUT body.
        val jsonUsuario = Gson().toJson(usuario)
        ServiceTask(
            MatchStarsApplication.instance,
            ServiceInformation("https://api.backend.example/users"),
            "PUT",
            Service.CONTENT_JSON,
            object : OnWebServiceCompleted {
                override fun onError(dataReceived: ServiceDataReceived) {
                    callback(ServiceError.parseServiceDataReceived(dataReceived))
                }

                // The response body is ignored, so reaching onFinish alone counts as a successful
                // update.
                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    callback(null)
                }


            }).execute(
            ServiceDataSent(
                jsonUsuario,
                SessionManager.getToken()
            )
        )
    }
    /**
     * This uses the same users endpoint as the update, but with DELETE and no body. The account is
     * identified only by the session token, not by an id in the URL.
     */
    fun deleteAccount(callback: (error: ServiceError?) -> Unit){
        ServiceTask(
            MatchStarsApplication.instance,
            ServiceInformation("https://api.backend.example/users"),
            "DELETE",
            Service.CONTENT_JSON,
            object : OnWebServiceCompleted {
                override fun onError(dataReceived: ServiceDataReceived) {
                    callback(ServiceError.parseServiceDataReceived(dataReceived))
                }

                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    callback(null)
                }
            }
        ).execute(
            ServiceDataSent(SessionManager.getToken())
        )
    }

    fun getInfoUser(userId: String, callback: (usuario: Usuario?, error: ServiceError?) -> Unit){
        ServiceTask(
            MatchStarsApplication.instance,
            ServiceInformation("https://api.backend.example/users/" + userId + "/info"),
            "GET",
            Service.CONTENT_JSON,
            object : OnWebServiceCompleted {
                override fun onError(dataReceived: ServiceDataReceived) {
                    callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                }

                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    try{
                        val gson = Gson()
                        // The `!!` throws when dataReceived is null, and the catch below handles
                        // that. Only the data field of the APIResponse wrapper reaches the caller.
                        val response = gson.fromJson(dataReceived!!.json, APIResponse::class.java)
                        callback(response.data, null)
                    }catch (e: Exception){
                        // The code falls back to 500 only when there is no response code. A 200
                        // reply with malformed JSON becomes ServiceError(200, e), while a null
                        // dataReceived becomes ServiceError(500, e).
                        callback(null, ServiceError(dataReceived?.responseCode?: 500, e))
                    }
                }
            }
        ).execute(
            ServiceDataSent(SessionManager.getToken())
        )
    }

    fun blockUser(toUserid: String, reason: String, callback: (error: ServiceError?) -> Unit){
        // The body is a one-key object, so a reason of "spam" is sent as {"reason":"spam"}.
        val mapReason = mapOf("reason" to reason)
        var data = Gson().toJson(mapReason)
        ServiceTask(
            MatchStarsApplication.instance,
            ServiceInformation("https://api.backend.example/block/" + toUserid),
            "POST",
            Service.CONTENT_JSON,
            object : OnWebServiceCompleted {
                override fun onError(dataReceived: ServiceDataReceived) {
                    callback(ServiceError.parseServiceDataReceived(dataReceived))
                }

                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    callback(null)
                }
            }
        ).execute(
            ServiceDataSent(
                data,
                SessionManager.getToken()
            )
        )
    }

    fun getCountries(callback: (countries: Array<String>?, error: ServiceError?) -> Unit){
        ServiceTask(
            MatchStarsApplication.instance,
            ServiceInformation("https://api.backend.example/users/countries"),
            "GET",
            Service.CONTENT_JSON,
            object : OnWebServiceCompleted {
                override fun onError(dataReceived: ServiceDataReceived) {
                    callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                }

                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    // When dataReceived is null, the let block is skipped and the callback is not
                    // invoked.
                    dataReceived?.let {
                        // The body is parsed as a top-level JSON array of strings, such as
                        // ["Brazil","Portugal"], with no APIResponse wrapper.
                        val countries = Gson().fromJson(dataReceived.json, Array<String>::class.java)
                        callback(countries, null)
                    }
                }
            }
        ).execute(
            ServiceDataSent(SessionManager.getToken())
        )
    }

    fun getUserPhotos(userId: String, callback: (photos: Array<Foto>?, error: ServiceError?) -> Unit) {
        PhotosAPI.obterFotos(
            MatchStarsApplication.instance,
            userId,
            SessionManager.getToken(),
            object : OnWebServiceCompleted {
                override fun onError(dataReceived: ServiceDataReceived) {
                    // The stack trace of the received error is printed before it is converted for
                    // the caller.
                    dataReceived.error.printStackTrace()
                    callback(null, ServiceError.parseServiceDataReceived(dataReceived))
                }

                override fun onFinish(dataReceived: ServiceDataReceived?) {
                    try {
                        // The anonymous TypeToken subclass keeps the Foto type argument at
                        // runtime. Without it, erasure would leave Gson unable to know the element
                        // type, and it would build maps instead of Foto objects.
                        val gsonType =  object:
                            TypeToken<MatchApiResponseArray<Foto>>() {}.type
                        // A null json makes fromJson return null. That fails the non-null
                        // declaration, so control ends in the catch with code 500.
                        val photos: MatchApiResponseArray<Foto> = Gson().fromJson(dataReceived?.json, gsonType)
                        callback(photos.data, null)
                    } catch (e: Exception) {
                        callback(null, ServiceError(dataReceived?.responseCode?: 500, e))
                    }
                }

            },
            )
    }
}
