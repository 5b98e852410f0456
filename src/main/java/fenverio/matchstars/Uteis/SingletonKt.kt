@file:JvmName("SingletonKt")

package fenverio.matchstars.Uteis

/**
 * The value repeats the constant's name; changing it changes the key every user of it reads.
 */
const val REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY"
