package fenverio.matchstars.servico

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import fenverio.matchstars.Uteis.DateUtil
import fenverio.matchstars.Uteis.MatchStarsApplication
import fenverio.matchstars.Uteis.SessionManager
import fenverio.matchstars.model.gson.BaseResponse
import fenverio.matchstars.model.gson.Match
import fenverio.matchstars.model.gson.MatchList
import fenverio.matchstars.model.sqlite.UserLike
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.Interfaces.OnWebServiceCompleted

/**
 * Serviço responsável por tratar ações de solicitações de usuários a API
 */
object MatchesService {

    /**
     * Rotina de desfazer o match
     *
     * @param id String ID relacionado ao match na bade de dados
     * @param callback Method callback que é invocado após terminar a execução (Podendo conter erros)
     *
     * */
    fun unmatchUser(id : String, callback: (exception : Exception?) -> Unit){
        // The id is concatenated into the path as given.
        val webService = ServiceInformation("https://service.example/match/" + id)
        val task = ServiceTask(MatchStarsApplication.instance, webService, "DELETE", Service.CONTENT_JSON, object : OnWebServiceCompleted{
            override fun onError(dataReceived: ServiceDataReceived?) {
                callback(dataReceived?.error)
            }

            // Any completed request counts as success; the response body is not read.
            override fun onFinish(dataReceived: ServiceDataReceived?) {
                callback(null)
            }
        })
        task.execute(ServiceDataSent(SessionManager.getToken()))
    }

    /**
     * Requisição que busca valores de um determinado usuário na base de dados online
     *
     * @param userId String Id do usuário que deseja recuperar os matches
     * @param callback Method callback que é invocado após terminar a execução (Podendo conter erros)
     *
     */
    fun obterMatchesUsuario(userId : String, callback: (datas:Array<Match>?, error:ServiceError?) -> Unit) {
        //Preparing webService to excecute
        val webService = ServiceInformation("https://service.example/users/matches")
        val task = ServiceTask(MatchStarsApplication.instance, webService, "GET", Service.CONTENT_JSON, object : OnWebServiceCompleted {
            override fun onError(dataReceived: ServiceDataReceived) {
                callback(null, ServiceError.parseServiceDataReceived(dataReceived))
            }

            override fun onFinish(dataReceived: ServiceDataReceived) {
                try{
                    val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                    val matchList = gson.fromJson(dataReceived.json, MatchList::class.java)
                    val matches = matchList.matches
                    // Each match is stored only when absent, and any pending like for the same
                    // user is removed because it is now a match. If a later item throws, earlier
                    // ones stay saved and the callback receives only the error.
                    for (i in matchList.matches.indices){
                        val match = matches[i]
                        // userId must be numeric; toLong throws NumberFormatException otherwise,
                        // which is reported with the response code. Birth dates use the date-only
                        // "yyyy-MM-dd" format.
                        UserMatch.saveIfNotExists(
                                userId.toLong(),
                                match.id,
                                match.name,
                                DateUtil.getDateFromString(match.dateBirth, "yyyy-MM-dd"),
                                match.matched,
                                match.phrase,
                                match.distance,
                                match.stature,
                                match.isSuperLike,
                                match.superLikeMessage)
                        UserLike.find(match.id)?.delete()
                    }
                    // The callback gets every parsed match, including ones that were already
                    // stored locally.
                    callback(matches, null)
                }catch (exception : Exception){
                    callback(null, ServiceError(dataReceived.responseCode, exception))
                }
            }
        })
        task.execute(ServiceDataSent(SessionManager.getToken()))
    }

    /**
     * Requisição que recupera usuários que desfizeram o match
     *
     * @param callback Method callback que é invocado após terminar a execução (Podendo conter erros)
     *
     */
    fun getUmatchedUser(callback: (datas:Array<String>?, error:ServiceError?) -> Unit ) {
        //getting matched users
        val users = UserMatch.findAll()
        // Every locally stored match is sent, so an empty store posts the JSON array "[]".
        val usersId = users.map { it.matchedUser.id }
        //packing ids to send pack to API
        val gson = Gson()
        val array = gson.toJson(usersId)
        //Preparing webService to execute
        val webService = ServiceInformation("https://service.example/match/unmatchedusers")
        val task = ServiceTask(MatchStarsApplication.instance, webService, "POST", Service.CONTENT_JSON, object : OnWebServiceCompleted {
            override fun onError(dataReceived: ServiceDataReceived?) {
                callback(null, ServiceError.parseServiceDataReceived(dataReceived!!))
            }

            override fun onFinish(dataReceived: ServiceDataReceived?) {
                try {
                    val gson = Gson()
                    val jsonObject = gson.fromJson(dataReceived!!.json, JsonObject::class.java)
                    val typeArray = object : TypeToken<BaseResponse<Array<String>>>() {
                    }.type
                    // Unchecked cast; Gson builds the element type from typeArray.
                    val response = Gson().fromJson(jsonObject, typeArray) as BaseResponse<Array<String>>
                    callback(response.data, null)
                }catch (exception : Exception){
                    // Any parse failure, including a null dataReceived, is reported as 500
                    // regardless of the actual response code.
                    callback(null, ServiceError(500, exception))
                }
            }
        })
        task.execute(ServiceDataSent(array, SessionManager.getToken()))
    }
}
