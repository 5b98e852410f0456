/*
 * Lists country names with a checkbox each. The checked state lives in a boolean array parallel to
 * the names and is held by reference, so the caller sees changes through getChecked. A select-all
 * flag overrides the display so every box shows checked, and setSelectAll can also write that
 * value into every entry. Each checkbox change updates the array and is reported to the listener
 * supplied by the country activity.
 */
package fenverio.matchstars.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fenverio.matchstars.Activities.CountryActivity;
import fenverio.matchstars.R;

public class CountryRecyclerViewAdapter extends RecyclerView.Adapter<fenverio.matchstars.Adapters.CountryRecyclerViewAdapter.ViewHolder> {

    private final String[] mValues;
    private final boolean[] checked;
    private CountryActivity.OnSelectDeselectItemListener listener;
    private boolean isSelectedAll;

    public CountryRecyclerViewAdapter(String[] items, boolean[] itemsSelected, boolean isSelectedAll, CountryActivity.OnSelectDeselectItemListener listener){
        this.mValues = items;
        this.checked = itemsSelected;
        this.isSelectedAll = isSelectedAll;
        this.listener = listener;
    }

    public String[] getmValues() {
        return mValues;
    }

    public boolean[] getChecked() {
        return checked;
    }

    /**
     * With update false only the display flag changes and the per-item array is kept, so turning
     * select-all off brings back the earlier individual choices.
     */
    public void setSelectAll(boolean all, boolean update){
        this.isSelectedAll=all;
        if(update) {
            for (int i = 0; i < this.checked.length; i++)
                this.checked[i] = all;
        }
        notifyDataSetChanged();
    }

    public boolean isSelectedAll(){
        return isSelectedAll;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_country_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues[position];
        holder.mTextView.setText(mValues[position]);
        // The old listener is detached before setChecked, because a recycled holder still carries
        // a listener bound to its previous position and would otherwise overwrite that position's
        // entry.
        holder.mCheckView.setOnCheckedChangeListener(null);
        if(isSelectedAll){
            holder.mCheckView.setChecked(true);
        }else{
            holder.mCheckView.setChecked(checked[position]);
        }

        holder.mCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // position is the one captured at bind time.
                checked[position] = isChecked;
                listener.onSelectDeselectItem(isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CheckBox mCheckView;
        public final TextView mTextView;
        public String mItem;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mCheckView = v.findViewById(R.id.check);
            mTextView = v.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCheckView.getText()+"'"+mCheckView.isChecked();
        }
    }

    /**
     * An empty array yields true.
     */
    public boolean areAllTrue(){
        //it's a non-boxing version of "for (Boolean val : list)"
        for (boolean b : checked) if(!b) return false;
        return true;
    }
}
