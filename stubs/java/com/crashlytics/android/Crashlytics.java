// Stand-in for Crashlytics (Fabric crash reporting): the library is not served and its cloud service
// cannot be reached here. A plain kit that reports nothing, with the members the app calls.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
