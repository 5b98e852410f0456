/*
 * Wraps the backend's payment and subscription endpoints as callback-style calls. Each method
 * builds a ServiceTask with a fixed URL and HTTP method and sends the session token from
 * SessionManager. Results come back only through the anonymous OnWebServiceCompleted listener:
 * onError turns the response into a ServiceError, and onFinish parses the JSON body with Gson into
 * the values handed to the caller's lambda. The only state the object holds is the cached
 * subscription list type.
 */
package fenverio.matchstars.servico

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import fenverio.matchstars.R
import fenverio.matchstars.Uteis.DateUtil
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.BaseResponse
import fenverio.matchstars.model.gson.Subscription
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

import java.util.Date

object PaymentService {
    /**
     * Built once and reused by getSubscriptions, because a generic List<Subscription> can't be
     * described to Gson with a plain class literal under type erasure.
     */
    private val listToken = object : TypeToken<List<Subscription>>() {}.type

    /**
     * Reports the boolean at data.paid in the response body. On error the flag passed back is
     * false, along with the parsed ServiceError.
     */
    fun paid(callback: (paid: Boolean, error: ServiceError?) -> Unit) {
        ServiceTask(MatchStarsApplication.instance as Context, ServiceInformation("https://backend.example/users/paid"), "GET", 1,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(false, ServiceError.parseServiceDataReceived(dataReceived))
                        Log.e("CANCEL PLAN", "ERROR AS CANCEL PLAN")
                        if(dataReceived.error?.message != null) Log.e("ERROR", dataReceived.error?.message)
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        Log.d("receveid", dataReceived.json)
                        val paid = Gson().fromJson(dataReceived.json, JsonObject::class.java).getAsJsonObject("data").get("paid").asBoolean
                        callback(paid, null)
                    }
                }
        ).execute(ServiceDataSent(SessionManager.getToken()))
    }

    fun payment(cardData: HashMap<String, String>, callback: (sucess: Boolean, message: String, error: ServiceError?) -> Unit) {
        // The card fields are nested under one key, so the body sent is {"nameValuePairs": {card
        // fields}}.
        val data = Gson().toJson(mapOf("nameValuePairs" to cardData))

        ServiceTask(MatchStarsApplication.instance as Context, ServiceInformation("https://backend.example/subscribe"), "POST", 1,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        // Stays empty when the error body isn't JSON or has no string message
                        // field, because the parsing exception is swallowed.
                        var errorMessage = ""
                        try{
                            errorMessage = Gson().fromJson(dataReceived.json, JsonObject::class.java).get("message").asString
                        }catch (e: Exception){}

                        callback(false, errorMessage, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        // The data part is typed as Any because only the message field is used
                        // here.
                        val type = object : TypeToken<BaseResponse<Any>>() {}.type

                        val response = Gson().fromJson<BaseResponse<Any>>(dataReceived.json, type)

                        // For a server message "Payment Approved" the lookup key becomes
                        // "payment_approved". If no such string resource exists, getIdentifier
                        // returns 0 and getString throws, and the catch below reports failure with
                        // the raw server message.
                        try {
                            // The server message is mapped to a string resource named like "words_joined_by_underscores"
                            val message: String = MatchStarsApplication.instance.getString(MatchStarsApplication.instance.resources.getIdentifier(response.message.toLowerCase().split(" ").joinToString("_"), "string", MatchStarsApplication.instance.getPackageName()))
                            callback(true, message, null)
                        } catch (e: Exception) {
                            // A successful HTTP response still ends in a failed callback here,
                            // carrying the response code and the lookup exception.
                            callback(false, response.message, ServiceError(dataReceived.responseCode, e, response.message))
                        }
                    }
                }
        ).execute(ServiceDataSent(data, SessionManager.getToken()))
    }

    /**
     * Passes back the server's date from data.today and the list from data.subscriptions. On error
     * both are null.
     */
    fun getSubscriptions(callback: (currentDate: Date?, subscriptions: List<Subscription>?, error: ServiceError?) -> Unit) {

        ServiceTask(MatchStarsApplication.instance as Context, ServiceInformation("https://backend.example/users/subscriptions"), "GET", 1,
                object : OnWebServiceCompleted {
                    override fun onError(dataReceived: ServiceDataReceived) {
                        callback(null, null, ServiceError.parseServiceDataReceived(dataReceived))
                    }

                    override fun onFinish(dataReceived: ServiceDataReceived) {
                        val gson = Gson()

                        val JSON = gson.fromJson<JsonObject>(dataReceived.json, JsonObject::class.java)
                        // The date string is parsed with the pattern held in the
                        // date_format_minutes string resource, so that pattern has to match what
                        // the server sends.
                        val today = DateUtil.getDateFromString(JSON.getAsJsonObject("data").get("today").asString, MatchStarsApplication.instance.getString(R.string.date_format_minutes))

                        val subscription = gson.fromJson<List<Subscription>>(JSON.getAsJsonObject("data").get("subscriptions"), listToken)

                        callback(today, subscription, null)
                    }
                }
        ).execute(ServiceDataSent(SessionManager.getToken()))
    }

    /**
     * A null error signals success, and the response body is ignored.
     */
    fun cancelSubscriptions(callback: (error: ServiceError?) -> Unit) {

        ServiceTask(MatchStarsApplication.instance as Context, ServiceInformation("https://backend.example/users/subscription/cancel"), "POST", 1,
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
