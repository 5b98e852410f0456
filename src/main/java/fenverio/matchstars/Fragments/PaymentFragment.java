/*
 * Loads the user's subscriptions from PaymentService and shows them as a header for a subscription
 * that is still running, plus a list of the others. onCreateView builds the progress dialog and
 * starts the load. When the answer arrives, its date and list are kept in fields. setupHeader then
 * pulls running subscriptions out of that list and sets stateStub, and configureView reads both to
 * choose between the empty message and the list. Cancelling from the header calls the service and,
 * on success, detaches and reattaches this fragment, so the whole load runs again. The host
 * activity must be a SubFragmentActivity, which is handed this fragment on attach.
 */
package fenverio.matchstars.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fenverio.matchstars.Activities.SubFragmentActivity;
import fenverio.matchstars.Adapters.SubscriptionAdapter;
import fenverio.matchstars.Interfaces.ActivityFragmentCallback;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.gson.Subscription;
import fenverio.matchstars.servico.PaymentService;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;

public class PaymentFragment extends Fragment {

    public static int ID = 125;
    public static final String TAG = PaymentFragment.class.getName();
    /**
     * Filled from the service answer; after setupHeader it holds only subscriptions whose period
     * has ended, because running ones are removed from it.
     */
    private List<Subscription> subscriptionList;
    private ActivityFragmentCallback activityCallback;
    private SessionManager sessionManager;
    private RecyclerView recyclerView;
    private SubscriptionAdapter adapter;
    private Type listToken = new TypeToken<List<Subscription>>() {
    }.getType();
    private ProgressDialog progressDialog;
    ViewStub stub;
    private Date today;
    /**
     * True only while the header shows a running subscription; configureView uses it to keep the
     * empty message hidden when the header alone has content.
     */
    private boolean stateStub = false;

    public PaymentFragment() {
    }

    /**
     * The session manager and callback are set through setters, not put into the fragment's
     * arguments.
     */
    public static PaymentFragment newInstance(SessionManager sessionManager, ActivityFragmentCallback fragmentCallback) {
        PaymentFragment paymentFragment = new PaymentFragment();
        paymentFragment.setSessionManager(sessionManager);
        paymentFragment.setActivityCallback(fragmentCallback);
        return paymentFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((SubFragmentActivity) getActivity()).setMyFragment(this);
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setActivityCallback(ActivityFragmentCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payments, container, false);
        createProgressDialog();
        updateData(view);
        return view;
    }

    private void updateData(View view) {
        Gson gson = new Gson();
        progressDialog.show();
        // The callback is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        // On error, or when the screen was left before the answer, the dialog is dismissed and the
        // view stays unfilled.
        PaymentService.INSTANCE.getSubscriptions((hoje, subscriptions, error) -> {
            progressDialog.dismiss();
            if (error == null && isAdded()) {
                today = hoje;
                subscriptionList = (List<Subscription>) subscriptions;
                stub = (ViewStub) view.findViewById(R.id.subscriptionHeader);
                stub.setLayoutResource(R.layout.layout_subscription_item);
                // setupHeader must run before configureView: it removes running subscriptions from
                // subscriptionList and sets stateStub, and configureView reads both. The stub is
                // inflated once per view; each rebuild inflates a fresh layout with a new stub.
                setupHeader(stub.inflate());
                configureView(subscriptionList, today, view);
            }
            return Unit.INSTANCE;
        });
    }

    private void configureView(List<Subscription> list, Date data, View views) {
        recyclerView = (RecyclerView) views.findViewById(R.id.subscriptionActivityRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The empty message shows only for an empty, non-null list with no header. For example,
        // one subscription still running leaves the list empty but stateStub true, so the list
        // view stays visible under the header.
        if (list != null && list.isEmpty() && !stateStub) {
            views.findViewById(R.id.empty_subscriptions_list).setVisibility(View.VISIBLE);
            views.findViewById(R.id.fragmentHistory).setVisibility(View.GONE);
        } else {
            views.findViewById(R.id.empty_subscriptions_list).setVisibility(View.GONE);
            views.findViewById(R.id.fragmentHistory).setVisibility(View.VISIBLE);
        }

        // The adapter gets the service's date along with the list, so it can compare entries
        // against the same moment the header used.
        adapter = new SubscriptionAdapter(list, getActivity(), data);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    private void setupHeader(View stub) {
        Subscription activeSubscription = getSubscriptionActive();
        stub.setVisibility(View.GONE);
        // With no running subscription the inflated header stays GONE and stateStub is false,
        // also when an earlier load of this instance had set it.
        stateStub = false;
        if (activeSubscription != null) {
            stub.setVisibility(View.VISIBLE);
            stateStub = true;
            TextView start = (TextView) stub.findViewById(R.id.subscriptionStart);
            TextView end = (TextView) stub.findViewById(R.id.subscriptionEnd);
            TextView typePlan = (TextView) stub.findViewById(R.id.subsPlanId);
            TextView status = (TextView) stub.findViewById(R.id.subsStatus);
            Button btnCancel = (Button) stub.findViewById(R.id.btnCancelPlan);
            btnCancel.setVisibility(View.GONE);
            start.setText(formatDate(activeSubscription.getCurrent_period_start()));
            end.setText(formatDate(activeSubscription.getCurrent_period_end()));
            typePlan.setText(getStringResourceByName(activeSubscription.getPlan_id()));
            status.setText(getStringResourceByName("status") + ": " + getStringResourceByName(activeSubscription.getStatus()));
            // The cancel button shows only for status "active"; a running subscription with
            // another status gets the header but no way to cancel here.
            if (activeSubscription.getStatus().equals("active")) {
                btnCancel.setVisibility(View.VISIBLE);
            }
            btnCancel.setOnClickListener(view -> {
                progressDialog.show();
                PaymentService.INSTANCE.cancelSubscriptions(error -> {
                    progressDialog.dismiss();
                    if (error == null && isAdded()) {
                        // On success the fragment is rebuilt, which reloads the list from the
                        // service; a screen already left has nothing to rebuild.
                        goToSubFragment();
                    }
                    return Unit.INSTANCE;
                });
            });
        }
    }

    // Takes subscriptions still running out of the list and returns the last of them
    private Subscription getSubscriptionActive() {
        Subscription ret = null;
        Iterator<Subscription> iterator = subscriptionList.iterator();
        while (iterator.hasNext()) {
            Subscription item = iterator.next();
            Date data = DateUtil.getDateFromString(item.getCurrent_period_end(), getString(R.string.date_format_minutes));
            if (data.compareTo(today) > 0) {
                iterator.remove();
                ret = item;
            }
        }
        return ret;
    }

    /**
     * Resolves a string resource by its name in this package. A name with no matching resource
     * gives id 0, and getString then throws Resources.NotFoundException.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getContext().getPackageName();
        int resId = getContext().getResources().getIdentifier(aString, "string", packageName);
        return getContext().getString(resId);
    }

    /**
     * Parses the server text with the minutes pattern and reformats it with the display pattern,
     * both taken from string resources.
     */
    private String formatDate(String dateParam) {
        Date date = DateUtil.getDateFromString(dateParam, getContext().getString(R.string.date_format_minutes));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format_string));
        return simpleDateFormat.format(date);
    }

    private void goToSubFragment() {
        // Detaching and reattaching in one transaction destroys and recreates the view, so
        // onCreateView runs again and updateData fetches a fresh list.
        getFragmentManager().beginTransaction().detach(PaymentFragment.this).attach(PaymentFragment.this).commit();
    }


}
