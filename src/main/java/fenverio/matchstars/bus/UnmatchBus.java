/*
 * Stores one OttoThreadedBus for the process, exposed by getInstance.
 */
package fenverio.matchstars.bus;

import com.squareup.otto.Bus;

public class UnmatchBus {

    private static final Bus BUS = new OttoThreadedBus();

    private UnmatchBus() {}

    public static Bus getInstance() {

        return BUS;
    }
}
