// Stand-in for Play services' GoogleApiClient (needs Google Play services on a device): the app only
// keeps an optional reference and disconnects it, so this is the type with that one member.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract void disconnect();
}
