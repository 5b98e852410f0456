/*
 * Gives the device's latitude and longitude from the fused location provider, falling back to a
 * cached fix. initSearch starts high-accuracy updates that keep currentLocation fresh and seeds it
 * from the last known fix; stopSearch removes the same callback. getLocation asks for the last
 * known fix when permissions are granted. Otherwise, or when that fix is null, it answers from
 * currentLocation, or with 0.0, 0.0 when nothing is cached. The answer is asynchronous when
 * permission is granted and synchronous when it is not.
 */
package fenverio.matchstars.Uteis

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.support.v4.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

object LocationHandler {
    private var googleApiClient: GoogleApiClient? = null
    /**
     * Written by the update callback and by initSearch, read by getLocation as its fallback; null
     * until a fix arrives.
     */
    internal var currentLocation: Location? = null
    private val mLocationRequest = LocationRequest.create()

    /**
     * A single shared instance, so removeLocationUpdates can identify the registration made in
     * initSearch.
     */
    private val mLocationCallback: LocationCallback

    init {
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Both intervals are 20000 ms, so updates come about every 20 seconds.
        mLocationRequest.interval = 20000
        mLocationRequest.fastestInterval = 20000
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult?) {
                // A null result sets the cache back to null.
                currentLocation = result?.lastLocation
            }
        }
    }

    fun getLocation(context: Context, callback: (Double, Double) -> Unit) {
        // True on API 23 and later when either permission is missing; earlier versions grant
        // permissions at install and take the else branch.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            // With no permission, no provider is queried; the callback runs at once with the
            // cached fix or 0.0, 0.0.
            currentLocation?.apply {
                callback(latitude, longitude)
            } ?: callback(0.0, 0.0)
        } else {
            LocationServices.getFusedLocationProviderClient(context)?.lastLocation?.addOnSuccessListener { location ->
                if (location != null) {
                    callback(location.latitude, location.longitude)
                } else {
                    currentLocation?.apply {
                        callback(latitude, longitude)
                    } ?: callback(0.0, 0.0)
                }
            }
        }
    }

    fun initSearch(context: Context) {
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            // Sem permissão de localização: nada a fazer
        } else {
            // A null Looper delivers results on the calling thread's Looper, so this must be
            // called from a thread that has one.
            LocationServices.getFusedLocationProviderClient(context)?.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
            // Seeds the cache so getLocation has a fallback before the first update; a null fix
            // keeps the earlier value.
            LocationServices.getFusedLocationProviderClient(context)?.lastLocation?.addOnSuccessListener { location ->
                if (location != null) {
                    currentLocation = location
                }
            }
        }
    }

    fun stopSearch(context: Context) {
        googleApiClient?.disconnect()
        // Removes the callback registered in initSearch; currentLocation keeps its last value.
        LocationServices.getFusedLocationProviderClient(context)?.removeLocationUpdates(mLocationCallback)
    }
}
