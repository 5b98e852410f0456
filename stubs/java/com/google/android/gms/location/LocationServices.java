// Stand-in for Play services' LocationServices (needs Google Play services on a device): hands out
// a FusedLocationProviderClient that answers from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
