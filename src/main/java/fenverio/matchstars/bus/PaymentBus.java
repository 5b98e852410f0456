/*
 * Exposes a single process-wide OttoThreadedBus through getInstance.
 */
package fenverio.matchstars.bus;

import com.squareup.otto.Bus;

public class PaymentBus {

    private static final Bus BUS = new OttoThreadedBus();

    private PaymentBus() {}

    public static Bus getInstance() {

        return BUS;
    }
}
