/*
 * Posts a chat message and fetches a conversation's messages through ServiceTask, authenticating
 * with the session token. ChatMessage is serialised in both directions with
 * ChatMessageTypeAdapter. Results come back through callbacks whose error argument is null on
 * success.
 */
package fenverio.matchstars.servico

import com.google.gson.GsonBuilder

import fenverio.matchstars.Adapters.ChatMessageTypeAdapter
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.sqlite.ChatMessage
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

import java.lang.reflect.Modifier

import org.json.JSONObject

object ChatService {
    /**
     * Both calls use this path: sending posts to it as is, and fetching extends it with the other
     * user's id and a timestamp.
     */
    val CHAT_PATH = "/message"

    fun sendMessage(chatMessage: ChatMessage, callback: (error: ServiceError?) -> Unit) {
        val gson = GsonBuilder().registerTypeAdapter(ChatMessage::class.java, ChatMessageTypeAdapter())
                .create()

        val requestBody = gson.toJson(chatMessage)
        ServiceTask(MatchStarsApplication.instance, ServiceInformation(BASE_URL + CHAT_PATH), "POST", Service.CONTENT_JSON, object : OnWebServiceCompleted {
            override fun onError(dataReceived: ServiceDataReceived) {
                callback(ServiceError.parseServiceDataReceived(dataReceived))
            }

            override fun onFinish(dataReceived: ServiceDataReceived?) {
                // The reply body is ignored; reaching this point counts as success.
                callback(null)
            }

        }).execute(ServiceDataSent(requestBody, SessionManager.getToken()))

    }

    fun getMessages(otherUserId: String, timestamp: Long, callback: (chatMessages: List<ChatMessage>?, error: ServiceError?) -> Unit) {
        // The request is a GET to /message/{otherUserId}/{timestamp} and carries only the token,
        // with no body.
        ServiceTask(MatchStarsApplication.instance, ServiceInformation(BASE_URL + CHAT_PATH + "/" + otherUserId + "/" + timestamp), "GET", Service.CONTENT_JSON, object : OnWebServiceCompleted {
            override fun onError(dataReceived: ServiceDataReceived) {
                callback(null,ServiceError.parseServiceDataReceived(dataReceived))
            }

            override fun onFinish(dataReceived: ServiceDataReceived?) {
                try {
                    // When no data is received, the callback is never invoked.
                    if (dataReceived != null) {
                        val json = JSONObject(dataReceived.json)
                        // Messages are read from the response's data array. A missing key or a
                        // non-array value throws and is reported as an error.
                        val response = json.getJSONArray("data")
                        val gson = GsonBuilder()
                                .registerTypeAdapter(ChatMessage::class.java, ChatMessageTypeAdapter())
                                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                .setDateFormat("yyyy-MM-dd")
                                .create()
                        val list = ArrayList<ChatMessage>()
                        for (i in 0 until response.length()) {
                            val chatMessage =  gson.fromJson(response[i].toString(), ChatMessage::class.java)
                            list.add(chatMessage)
                        }
                        callback(list, null)
                    }
                } catch (e: Exception) {
                    val serviceError = ServiceError(
                            dataReceived?.responseCode ?: 500, e
                    )
                    callback(null, serviceError)
                    return
                }

            }

        }).execute(ServiceDataSent(SessionManager.getToken()))
    }
}
