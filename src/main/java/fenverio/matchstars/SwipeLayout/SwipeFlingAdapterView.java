package fenverio.matchstars.SwipeLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lorentzos.flingswipe.FlingCardListener;
import com.lorentzos.flingswipe.R;

/**
 * The card stack of SwipeCardFragment: the swipecards library's SwipeFlingAdapterView, plus the
 * members the app uses beyond it: the current maxVisible and MIN_ADAPTER_STACK, and an
 * onFlingListener that also hears onAnimationStart(duration) when a card starts its exit
 * animation, whether it was flung past a border or sent by selectLeft()/selectRight().
 *
 * The library starts that animation inside the top card's touch listener, which it keeps
 * private, so this view gives the top card its own FlingCardListener (same drag and fling
 * behaviour) that reports the start, and forwards that listener's events as the library does.
 */
public class SwipeFlingAdapterView extends com.lorentzos.flingswipe.SwipeFlingAdapterView {

    /**
     * The library's listener with the callback for the start of a card's exit animation.
     */
    public interface onFlingListener extends com.lorentzos.flingswipe.SwipeFlingAdapterView.onFlingListener {
        void onAnimationStart(long duration);
    }

    // Copies of the library's private settings, with the library's defaults.
    private int maxVisible = 4;
    private int minAdapterStack = 6;
    private float rotationDegrees = 15.f;

    private com.lorentzos.flingswipe.SwipeFlingAdapterView.onFlingListener flingListener;
    private com.lorentzos.flingswipe.SwipeFlingAdapterView.OnItemClickListener itemClickListener;

    /**
     * The listener the library last made for its top card, and the one this view put in its
     * place.
     */
    private FlingCardListener libraryTopCardListener;
    private FlingCardListener topCardListener;

    public SwipeFlingAdapterView(Context context) {
        this(context, null);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.SwipeFlingStyle);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read as the library reads them, since it keeps its values private.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeFlingAdapterView, defStyle, 0);
        maxVisible = a.getInt(R.styleable.SwipeFlingAdapterView_max_visible, maxVisible);
        minAdapterStack = a.getInt(R.styleable.SwipeFlingAdapterView_min_adapter_stack, minAdapterStack);
        rotationDegrees = a.getFloat(R.styleable.SwipeFlingAdapterView_rotation_degrees, rotationDegrees);
        a.recycle();
    }

    public int getMaxVisible() {
        return maxVisible;
    }

    @Override
    public void setMaxVisible(int maxVisible) {
        this.maxVisible = maxVisible;
        super.setMaxVisible(maxVisible);
    }

    /**
     * With this many items or fewer left in the adapter, onAdapterAboutToEmpty is called.
     */
    public int getMIN_ADAPTER_STACK() {
        return minAdapterStack;
    }

    @Override
    public void setMinStackInAdapter(int minAdapterStack) {
        this.minAdapterStack = minAdapterStack;
        super.setMinStackInAdapter(minAdapterStack);
    }

    @Override
    public void setFlingListener(com.lorentzos.flingswipe.SwipeFlingAdapterView.onFlingListener onFlingListener) {
        this.flingListener = onFlingListener;
        super.setFlingListener(onFlingListener);
    }

    @Override
    public void setOnItemClickListener(com.lorentzos.flingswipe.SwipeFlingAdapterView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
        super.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public FlingCardListener getTopCardListener() throws NullPointerException {
        return topCardListener != null ? topCardListener : super.getTopCardListener();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View card = getSelectedView();
        if (card == null || getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }
        // The library has a listener whenever it has a top card, and makes a new one each time it
        // lays the stack out anew.
        FlingCardListener current = super.getTopCardListener();
        if (current != libraryTopCardListener) {
            libraryTopCardListener = current;
            topCardListener = new TopCardListener(this, card, getAdapter().getItem(0));
            card.setOnTouchListener(topCardListener);
        }
    }

    /**
     * The library's drag and fling for one card, reporting when the card starts to leave.
     */
    private static class TopCardListener extends FlingCardListener {

        private final SwipeFlingAdapterView owner;

        TopCardListener(SwipeFlingAdapterView owner, View card, Object item) {
            super(card, item, owner.rotationDegrees, new CardEvents(owner, card));
            this.owner = owner;
        }

        @Override
        public void onSelected(boolean isLeft, float exitY, long duration) {
            if (owner.flingListener instanceof onFlingListener) {
                ((onFlingListener) owner.flingListener).onAnimationStart(duration);
            }
            super.onSelected(isLeft, exitY, duration);
        }

        /**
         * Passes a card's events on to the app's listeners, as the library does for its own
         * cards. (The library's FlingListener is visible to its subclasses only.)
         */
        private static class CardEvents implements FlingListener {

            private final SwipeFlingAdapterView owner;
            private final View card;

            CardEvents(SwipeFlingAdapterView owner, View card) {
                this.owner = owner;
                this.card = card;
            }

            @Override
            public void onCardExited() {
                // The library forgets its top card here. Removing the card that left makes the
                // next layout, which the app's adapter change requests, build the stack anew.
                owner.removeViewInLayout(card);
                if (owner.flingListener != null) {
                    owner.flingListener.removeFirstObjectInAdapter();
                }
            }

            @Override
            public void leftExit(Object dataObject) {
                if (owner.flingListener != null) {
                    owner.flingListener.onLeftCardExit(dataObject);
                }
            }

            @Override
            public void rightExit(Object dataObject) {
                if (owner.flingListener != null) {
                    owner.flingListener.onRightCardExit(dataObject);
                }
            }

            @Override
            public void onClick(Object dataObject) {
                if (owner.itemClickListener != null) {
                    owner.itemClickListener.onItemClicked(0, dataObject);
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                if (owner.flingListener != null) {
                    owner.flingListener.onScroll(scrollProgressPercent);
                }
            }
        }
    }
}
