/*
 * Holds the server's base address, path segments and query parameter names, which the service
 * objects join into request URLs, for example BASE_URL + USERS_PATH + FIND_USERS_PATH for the user
 * search.
 */
package fenverio.matchstars.servico

const val BASE_URL = "https://api.example"
const val LIKE_PATH = "/getLikes"
const val LOGIN_PATH = "/login"
const val SIGNUP_PATH = "/signup"
const val PAYMENT_PATH = "/subscribe"
const val MATCH_PATH = "/match"
const val UNMATCHED_USERS_PATH = "/unmatchedusers"
const val FIND_USERS_PATH = "/findUsersWithin"
const val USER_INFO = "/info"
const val SUBSCRIPTION_CANCEL_PATH = "/subscription/cancel"
const val SUBSCRIPTIONS_PATH = "/subscriptions"
const val PHONE_PATH = "/phone"
const val PHONE_REGISTRATION_PATH = "/registration"
const val PHONE_CHECK_CODE_PATH = "/checkCode"
const val MATCHES_PATH = "/matches"
const val PAID_PATH = "/paid"
const val COUNTRIES_LIST_PATH = "/countries"
const val BLOCK_PATH = "/block"
const val USER_LOGIN_PATH = "/userlogin"
const val GCM_PATH = "/gcm"
/**
 * These query parameter names are paired by position with their values in the user search.
 */
const val PARAMETER_DISTANCE = "distance"
const val PARAMETER_MIN_AGE = "minAge"
const val PARAMETER_MAX_AGE = "maxAge"
const val PARAMETER_MIN_STATURE = "minStature"
const val USERS_PATH = "/users"
