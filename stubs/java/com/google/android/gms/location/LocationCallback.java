// Stand-in for Play services' LocationCallback (needs Google Play services on a device): receives
// the positions FusedLocationProviderClient forwards from android.location.LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
