/*
 * Lists the user's payment subscriptions; each row shows the period dates, and the plan name and
 * status looked up as string resources by name. Active subscriptions get a cancel button that
 * calls PaymentService and shows a wait dialog until its callback runs. On success it opens
 * SubFragmentActivity on the payment fragment. Data can be supplied later through setData; until
 * then the list is empty.
 */
package fenverio.matchstars.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Fragments.PaymentFragment;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Subscription;
import fenverio.matchstars.servico.PaymentService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class SubscriptionAdapter extends RecyclerView.Adapter{
    /**
     * Stays null with the single-argument constructor until setData is called; getItemCount treats
     * null as empty.
     */
    private List<Subscription> data = null;

    private Context context;
    private Date today;

    public SubscriptionAdapter(Context context) {
        this.context = context;
    }

    public SubscriptionAdapter(List<Subscription> data, Context context, Date today) {
        this.data = data;
        this.context = context;
        this.today = today;
    }

    public List<Subscription> getData() {
        return data;
    }

    /**
     * Replaces the list without notifying, so the caller must refresh the RecyclerView.
     */
    public void setData(List<Subscription> data) {
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_subscription_item, parent, false);
        return new ContentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){

        ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
        final Subscription subscription = this.data.get(position);

        // Hidden at the start of each bind because holders are recycled; only an "active" status
        // shows it again.
        contentViewHolder.btnCalcel.setVisibility(View.GONE);
        contentViewHolder.dateStart.setText(formatDate(subscription.getCurrent_period_start()));
        contentViewHolder.dateEnd.setText(formatDate(subscription.getCurrent_period_end()));
        // Plan ids and statuses must match string resource names; for example, status "active" is
        // shown through the resource named active.
        contentViewHolder.planId.setText(getStringResourceByName(subscription.getPlan_id()));
        contentViewHolder.status.setText(getStringResourceByName("status") + ": " + getStringResourceByName(subscription.getStatus()));

        // The match is exact and case-sensitive; any other status leaves the button hidden, though
        // its listener is still set below.
        if(subscription.getStatus().equals("active")){
            contentViewHolder.btnCalcel.setVisibility(View.VISIBLE);
            contentViewHolder.btnCalcel.setText(this.context.getResources().getString(R.string.cancel));
        }

        contentViewHolder.btnCalcel.setOnClickListener((View v) -> {
            SessionManager session = new SessionManager();
            final ProgressDialog waitDialog = new ProgressDialog(this.context);

            waitDialog.setMessage(context.getResources().getString(R.string.message_processing));
            waitDialog.show();

            // The callback receives null on success. It returns Unit.INSTANCE because it is a
            // Kotlin function type returning Unit.
            PaymentService.INSTANCE.cancelSubscriptions(error -> {
                waitDialog.dismiss();

                if(error == null) {
                    // Opens the payments screen as a new activity; notifyDataSetChanged then
                    // rebinds the rows from the current list, which this adapter does not change
                    // itself.
                    goToSubFragment(PaymentFragment.ID, this.context.getString(R.string.app_payments));
                    notifyDataSetChanged();
                } else{
                    // On failure the dialog is already closed and only a log entry is written; the
                    // row stays as it was.
                    Log.e("CANCEL PLAN", "ERROR AS CANCEL PLAN");
                }

                return Unit.INSTANCE;
            });
        });
    }

    private String getStringResourceByName(String value){
        String packageName = this.context.getPackageName();
        // getIdentifier returns 0 when no string has that name, and getString(0) then throws
        // Resources.NotFoundException.
        int id = this.context.getResources().getIdentifier(value, "string", packageName);

        return this.context.getString(id);
    }

    private String formatDate(String date){
        // Parses with the date_format_minutes pattern and reformats with date_format_string, so
        // the incoming text must match the first pattern.
        Date d = DateUtil.getDateFromString(date, context.getString(R.string.date_format_minutes));

        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_format_string));

        return sdf.format(d);
    }

    private void goToSubFragment(int fragmentId, String activityTitle){
        Intent intent = new Intent(this.context, SubFragmentActivity.class);
        Bundle bundle = new Bundle();

        // SubFragmentActivity receives the fragment id and title under these two keys.
        bundle.putInt("fragmentId", fragmentId);
        bundle.putString("activityTitle", activityTitle);

        intent.putExtras(bundle);
        this.context.startActivity(intent);
    }

    @Override
    public int getItemCount(){
        if (data != null){
            return data.size();
        }

        return 0;
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder{
        TextView dateStart;
        TextView dateEnd;
        TextView planId;
        TextView status;
        Button btnCalcel;

        public ContentViewHolder(View itemView){
            super(itemView);
            dateStart = itemView.findViewById(R.id.subscriptionStart);
            dateEnd = itemView.findViewById(R.id.subscriptionEnd);
            planId = itemView.findViewById(R.id.subsPlanId);
            status = itemView.findViewById(R.id.subsStatus);
            btnCalcel = itemView.findViewById(R.id.btnCancelPlan);
        }
    }

}
