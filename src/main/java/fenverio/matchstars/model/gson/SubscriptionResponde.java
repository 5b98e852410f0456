/*
 * Holds the same subscription values as Subscription, except that the last field is active rather
 * than status. Every value, the active flag too, is raw text with a getter and setter.
 */
package fenverio.matchstars.model.gson;

public class SubscriptionResponde {
    /**
     * With no SerializedName, Gson's default naming reads each key exactly as the field is
     * spelled.
     */
    private String subscription_id;
    private String plan_id;
    private String current_period_start;
    private String current_period_end;
    private String canceled_at;
    /**
     * A String, not a boolean, so callers compare its text themselves.
     */
    private String active;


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

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }
}
