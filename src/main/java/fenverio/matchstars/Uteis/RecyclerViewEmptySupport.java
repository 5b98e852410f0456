/*
 * A RecyclerView that hides itself and shows a separate empty view while its adapter has no items,
 * and reports the item count to an optional listener. One observer is moved from adapter to
 * adapter in setAdapter and runs once right away, so the views and the listener match the new
 * adapter immediately.
 */
package fenverio.matchstars.Uteis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewEmptySupport extends RecyclerView {
    private View emptyView;

    private OnItemCountChangeListener onItemCountChangeListener;

    /**
     * Only onChanged is overridden, so visibility and count follow notifyDataSetChanged but not
     * item-range notifications such as notifyItemInserted. Without an empty view or an adapter,
     * visibility is left alone, but the listener still gets the count, which is 0 when there is no
     * adapter.
     */
    private AdapterDataObserver emptyObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    RecyclerViewEmptySupport.this.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    RecyclerViewEmptySupport.this.setVisibility(View.VISIBLE);
                }
            }

            if (onItemCountChangeListener != null) {
                onItemCountChangeListener.onItemCountChange(adapter != null ? adapter.getItemCount() : 0);
            }
        }
    };


    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The replaced adapter's changes no longer drive this view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }

        emptyObserver.onChanged();
    }

    /**
     * Visibility is rechecked only on the next change or setAdapter, so call this before
     * setAdapter for the first state to be right.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setOnItemCountChangeListener(OnItemCountChangeListener onItemCountChangeListener) {
        this.onItemCountChangeListener = onItemCountChangeListener;
    }


    public interface OnItemCountChangeListener {
        void onItemCountChange(int newCount);
    }
}
