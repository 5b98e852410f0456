// Stand-in for Firebase instance-id's result type (Google's push service cannot be reached here):
// carries the token FirebaseInstanceId makes on the device.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
