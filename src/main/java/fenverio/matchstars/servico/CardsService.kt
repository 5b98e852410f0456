/*
 * Fetches nearby candidate profiles and posts the user's card reviews through ServiceTask,
 * authenticating each request with the session token. Every call answers through a Kotlin callback
 * that carries either a result or a ServiceError. For the search, the location and countries go in
 * the JSON body, while the distance, age and stature filters go in the query string. The returned
 * users are scored against the logged-in user's stored birth date in getDataFromAPIResponseArray
 * and kept only when they reach the session's compatibility threshold.
 */
package fenverio.matchstars.servico

import android.util.Log

import com.google.gson.Gson

import fenverio.matchstars.Adapters.DataDosCartoes
import fenverio.matchstars.Uteis.DateUtil
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.Uteis.SignMessages
import fenverio.matchstars.Uteis.UtilNetWork
import fenverio.matchstars.model.gson.APIResponseArray
import fenverio.matchstars.model.gson.SearchRequest
import fenverio.matchstars.model.gson.UserSelection
import fenverio.matchstars.model.relations.DateRelationCalculator
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CardsService {

    /**
     * On success the callback gets a list and a null error; on failure it gets null and an error.
     * An empty list means no returned user passed the filter.
     */
    fun getUniqueUsersWithinDistance(minAge: String,
                                     maxAge: String,
                                     maxDistance: String,
                                     lat: String,
                                     lng: String,
                                     minStature: String,
                                     countries: Array<String>,
                                     callback: (unMatchUsers: List<DataDosCartoes>?, error: ServiceError?) -> Unit) {

        val searchRequest = SearchRequest(lat, lng, countries)
        val gson = Gson()
        val requestJson = gson.toJson(searchRequest)

        // Names and values are paired by index, so both arrays must keep the same order: distance
        // goes with maxDistance, minAge with minAge, and so on.
        val parameters = arrayOf(PARAMETER_DISTANCE, PARAMETER_MIN_AGE, PARAMETER_MAX_AGE, PARAMETER_MIN_STATURE)
        val parametersData = arrayOf(maxDistance, minAge, maxAge, minStature)

        val sessionManager = SessionManager()

        ServiceTask(MatchStarsApplication.instance,
                ServiceInformation(BASE_URL + USERS_PATH + FIND_USERS_PATH + UtilNetWork.insertQueryParameters(parameters, parametersData)), "POST", Service.CONTENT_JSON, object : OnWebServiceCompleted {

            override fun onError(dataReceived: ServiceDataReceived) {
                callback(null, ServiceError.parseServiceDataReceived(dataReceived))
            }

            override fun onFinish(dataReceived: ServiceDataReceived) {
                try {
                    Log.d("OnFinish", "entrei")
                    // Any failure from here on, from JSON parsing to converting the stored birth
                    // date, is caught below and reported with the HTTP response code instead of a
                    // list.
                    val responseData = gson.fromJson(dataReceived.json, APIResponseArray::class.java)
                    val birthday = sessionManager.getUserInfo("birth")
                    callback(getDataFromAPIResponseArray(responseData, DateUtil.getDateFromString(birthday), sessionManager.compatibility), null)
                } catch (e: Exception) {
                    callback(null, ServiceError(dataReceived.responseCode, e))
                }
            }
        }).execute(ServiceDataSent(requestJson, SessionManager.getToken()))
    }

    /**
     * The selections are sent as one JSON array. A successful reply's body is never read; the
     * callback only receives a null error.
     */
    fun sendUserReviews(userSelections: List<UserSelection>,
                        callback: (error: ServiceError?) -> Unit) {
        val gson = Gson()
        val requestBody = gson.toJson(userSelections)
        Log.d("JSON AVAILIACOES", requestBody)
        ServiceTask(MatchStarsApplication.instance, ServiceInformation(BASE_URL + MATCH_PATH), "POST", Service.CONTENT_JSON, object : OnWebServiceCompleted {
            override fun onError(dataReceived: ServiceDataReceived) {
                callback(ServiceError.parseServiceDataReceived(dataReceived))
            }

            override fun onFinish(dataReceived: ServiceDataReceived) {
                callback(
                        null
                )
            }

        }).execute(ServiceDataSent(requestBody, SessionManager.getToken()))
    }

    /**
     * Builds cards for the users whose match percentage against userDate is at least compability.
     * A failure on one user only drops that user.
     */
    fun getDataFromAPIResponseArray(apiResponseArray: APIResponseArray, userDate: Date, compability: Float?): List<DataDosCartoes> {
        val dataDosCartoesList = ArrayList<DataDosCartoes>()
        val lang = Locale.getDefault()
        // A month-first format is used when the default locale's language name is English, and a
        // day-first format otherwise: the third of April shows as 04/03 or 03/04.
        val dateFormat = if (lang.displayLanguage == "English")
            SimpleDateFormat("MM/dd/yyyy")
        else
            SimpleDateFormat("dd/MM/yyyy")

        if (apiResponseArray.data != null) {
            for (elemento in apiResponseArray.data!!) {
                try {
                    val birthDate = DateUtil.getDateFromString(elemento.date_birth)
                    val dateRelationCalculator  = DateRelationCalculator()
                    dateRelationCalculator.setDates(userDate, birthDate)
                    dateRelationCalculator.calculate()

                    // Only users at or above the required compatibility become cards
                    val percentage = dateRelationCalculator.porcentagemMatch
                    // A null threshold throws inside the per-user try, so every user is logged and
                    // skipped and the result is an empty list.
                    if (compability == null)
                        throw KotlinNullPointerException()
                    // Example: with a threshold of 70, a user scoring 65 is left out and one
                    // scoring 70 is kept.
                    if (percentage >= compability) {
                        // Photos are expanded from their string form only for users who will
                        // become cards.
                        elemento.createArrayPhotosFromString()
                        val birthday = dateFormat.format(birthDate)
                        val stringSigno = SignMessages.getTextForSign(dateRelationCalculator.signoSolData2,
                                dateRelationCalculator.signoJupiterData2, dateRelationCalculator.signoMarteData2, dateRelationCalculator.signoVenusData2, MatchStarsApplication.instance)
                        dataDosCartoesList.add(DataDosCartoes(elemento.name, elemento.age, elemento.id, elemento.distance, birthday, dateRelationCalculator.porcentagemMatch, elemento.fotos, stringSigno, elemento.phrase, dateRelationCalculator, elemento.country, elemento.stature))
                    }
                } catch (e: Exception) {
                    // The error is logged and the user skipped, so one bad birth date or
                    // calculation does not abort the whole list.
                    Log.e("CardAdapter", e.toString())
                }
            }
        }
        // The list is empty when the response had no data array.
        return dataDosCartoesList
    }
}
