/*
 * Carries the HTTP response code, the transport exception and, when the body allows it, the
 * server's message and data object.
 */
package fenverio.matchstars.servico

import org.json.JSONObject

data class ServiceError(val code: Int, val error: Exception?, val message: String? = null, var data: JSONObject? = null) {

    companion object {
        fun parseServiceDataReceived(dataReceived: ServiceDataReceived): ServiceError {
            return try {
                val json = JSONObject(dataReceived.json)
                val serviceError = ServiceError(dataReceived.responseCode, dataReceived.error, json.getString("message"))
                if (json.has("data")) serviceError.data = json.getJSONObject("data")

                serviceError
            } catch (e: Exception) {
                ServiceError(dataReceived.responseCode, dataReceived.error)
            }
        }
    }
}
