// Stand-in for Crashlytics' core kit (Fabric crash reporting): the library is not served and its
// cloud service cannot be reached here. A plain no-op with the members the app calls.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
