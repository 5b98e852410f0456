/*
 * Holds one subscription record as six String fields with getters and setters and no logic. The
 * period dates, the cancel time and the status are kept as raw text, so any parsing or comparing
 * is left to callers.
 */
package fenverio.matchstars.model.gson;

public class Subscription {
    /**
     * These fields carry no SerializedName, so under Gson's default naming the JSON keys are these
     * snake_case names as written; renaming a field changes the key it reads.
     */
    private String subscription_id;
    private String plan_id;
    private String current_period_start;
    private String current_period_end;
    private String canceled_at;
    private String status;


    public String getSubscription_id() {
        return subscription_id;
    }

    public void setSubscription_id(String subscription_id) {
        this.subscription_id = subscription_id;
    }

    public String getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(String plan_id) {
        this.plan_id = plan_id;
    }

    public String getCurrent_period_start() {
        return current_period_start;
    }

    public void setCurrent_period_start(String current_period_start) {
        this.current_period_start = current_period_start;
    }

    public String getCurrent_period_end() {
        return current_period_end;
    }

    public void setCurrent_period_end(String current_period_end) {
        this.current_period_end = current_period_end;
    }

    public String getCanceled_at() {
        return canceled_at;
    }

    public void setCanceled_at(String canceled_at) {
        this.canceled_at = canceled_at;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
