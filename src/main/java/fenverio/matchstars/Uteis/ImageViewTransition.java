/*
 * Cycles an image view's background through drawable resource ids, fading the whole view from
 * opaque to transparent on each step. startAnimation builds one AlphaAnimation that repeats once
 * per frame. Its repeat callback swaps in the next frame. Its end callback forwards to the
 * optional listener and, when repeating is on, reorders the frames and restarts the same
 * animation. The frames array and currentFrame are shared by these callbacks, so frames must be
 * set, through the constructor or setFrames, before startAnimation.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class ImageViewTransition extends ImageView {

    public static final Integer DEFAULT_DURATION = 600;
    AlphaAnimation alphaAnimation;
    private Animation.AnimationListener callback;
    private Integer[] frames;
    private int currentFrame = 0;
    private int duration = DEFAULT_DURATION;
    private boolean shouldRepeat = false;

    public ImageViewTransition(Context context) {
        super(context);
    }


    public ImageViewTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTransition(Context context, Integer[] frames) {
        super(context);
        this.frames = frames;
    }

    public boolean isShouldRepeat() {
        return shouldRepeat;
    }

    public void setShouldRepeat(boolean shouldRepeat) {
        this.shouldRepeat = shouldRepeat;
    }

    public void shuffleImages() {
        ArrayUtil.shuffleArray(frames);
    }

    public void shuffleImagesLeaveLast() {
        ArrayUtil.shuffleArrayLeaveLast(frames);
    }

    public void setCallback(Animation.AnimationListener callback) {
        this.callback = callback;
    }


    /**
     * Does nothing before the first startAnimation. It clears shouldRepeat before cancelling so
     * that, if the cancel fires the end callback, that callback cannot restart the loop. Then it
     * removes the background.
     */
    public void stopAnimation() {

        if (alphaAnimation != null) {
            shouldRepeat = false;
            alphaAnimation.cancel();
            setBackgroundResource(0);
        }
    }

    public void startAnimation() {

        // Each run starts from the first frame, also after a finished run or stopAnimation.
        currentFrame = 0;
        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The repeat count equals the frame count, so a run has frames.length + 1 passes. With 3
        // frames and 600 ms that is 2400 ms: frames appear at 600, 1200 and 1800 ms, and the last
        // pass fades the final frame.
        alphaAnimation.setRepeatMode(Animation.RESTART);
        alphaAnimation.setRepeatCount(frames.length); //loop over all frames and then animate out if necessary
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (currentFrame < frames.length) {
                    setBackgroundResource(frames[currentFrame]);
                }
                currentFrame++;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.onAnimationEnd(animation);
                }
                if (shouldRepeat) {
                    currentFrame = 0;
                    shuffleImages();
                    // This is View.startAnimation(Animation), not this class's no-arg method, so
                    // the same animation object and listener are reused and currentFrame must be
                    // reset by hand above.
                    startAnimation(alphaAnimation);
                }
            }
        });

        setAnimation(alphaAnimation);
        startAnimation(alphaAnimation);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFrames(Integer[] frames) {
        this.frames = frames;
    }
}
