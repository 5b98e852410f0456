/*
 * A ViewPager whose paging can be switched off through setEnabled. Both touch handlers read the
 * enabled flag only on ACTION_DOWN, so a change takes effect from the next press rather than in
 * the middle of a gesture.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerDesligavel extends ViewPager {

    /**
     * Enabled state captured at the last ACTION_DOWN, which onInterceptTouchEvent sees even when a
     * page's child takes the press.
     */
    private boolean stateWhenPressed;

    public ViewPagerDesligavel(Context context) {
        super(context);
    }

    public ViewPagerDesligavel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            stateWhenPressed = isEnabled();
        }
        // When the pager was disabled at press time, intercepting returns false so events stay
        // with the children, and onTouchEvent declines the gesture, so no swipe happens.
        if (stateWhenPressed)
            return super.onTouchEvent(event);
        else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            stateWhenPressed = isEnabled();
        }
        if (stateWhenPressed)
            return super.onInterceptTouchEvent(event);
        else {
            return false;
        }
    }
}
