package fenverio.matchstars;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendStandIn;

/** The jobs' tests: the app under Robolectric against the backend stand-in, started once. */
@RunWith(AppTestRunner.class)
@Config(application = HostApplication.class)
public abstract class AppTest {

    protected static BackendStandIn backend;

    @BeforeClass
    public static void findBackend() {
        backend = BackendStandIn.start();
    }

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The activities this test has not destroyed: 1 created, 2 started, 3 resumed. */
    private final Map<Activity, Integer> alive = new HashMap<>();

    @Before
    public void trackActivities() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { alive.put(a, 1); }
            @Override public void onActivityStarted(Activity a) { alive.put(a, 2); }
            @Override public void onActivityResumed(Activity a) { alive.put(a, 3); }
            @Override public void onActivityPaused(Activity a) { alive.put(a, 2); }
            @Override public void onActivityStopped(Activity a) { alive.put(a, 1); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { alive.remove(a); }
        });
    }

    /**
     * Robolectric leaves a test's activities running. A MainActivity keeps its card and like timers,
     * which would call the server for the next test's app before its session exists, and the 401
     * would log that session out. The host ends them as a device would, and lets their requests end.
     */
    @After
    public void destroyActivities() {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        for (Activity a : new ArrayList<>(alive.keySet())) {
            try {
                if (alive.get(a) == 3)
                    host.callActivityOnPause(a);
                if (alive.get(a) == 2)
                    host.callActivityOnStop(a);
                host.callActivityOnDestroy(a);
            } catch (RuntimeException e) {
                // the app's own teardown; the test has passed already
            }
        }
        waitFor(AppTest::requestsIdle);
    }

    /** Whether no request of the app's (they share AsyncTask's threads) is queued or running. */
    protected static boolean requestsIdle() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
    }

    /** Waits until the requests sent so far (they run in AsyncTask's serial order) have ended and answered. */
    protected static void requestsDone() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background requests post their results there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the view or one below it shows the text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
