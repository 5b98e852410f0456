/*
 * Launches the login activity in Robolectric with native graphics and camera and fine-location
 * permissions already granted. It lets the main looper run for three simulated seconds, then
 * prints every visible non-empty text in the window's view tree and draws the decor view into a
 * PNG. The path comes from the "screen" system property, or target/screen.png if it is unset.
 */
package fenverio.matchstars;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fenverio.matchstars.Activities.LoginActivity;

/** The README's start (build/start.sh): the launcher activity, its visible text and a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The permissions are granted before the activity is built, so any check the activity
        // makes while it is created already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the main-looper tasks that fall due within the next three seconds, including
        // delayed ones, so the screen can settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printText(root);
        // The bitmap takes the decor view's laid-out size, and createBitmap throws when the width
        // or height is zero, so this relies on setup() having laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture saved to " + file);
    }

    /**
     * Walks the tree depth-first in preorder. isShown is false when the view or any ancestor is
     * not visible, so a hidden group's whole subtree is skipped, and empty texts are never
     * printed.
     */
    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
