/*
 * An Otto bus that dispatches every post on the main thread, whatever thread calls post.
 */
package fenverio.matchstars.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class OttoThreadedBus extends Bus {

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {

        if (Looper.myLooper() == Looper.getMainLooper()) {

            super.post(event);

        } else {

            // Re-enters post on the main looper, where the first branch then dispatches the event.
            mainThread.post(() -> post(event));

        }
    }
}
