package fenverio.matchstars.model;

/**
 * Posted on the PaymentBus when a plan purchase ends, telling whether it succeeded.
 */
public class PaymentNotification extends GCMNotification {

    private boolean success;

    public PaymentNotification(boolean success) {
        super();
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
