// Stand-in for Fabric (crash reporting service, not served): with() starts nothing and reports
// nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
