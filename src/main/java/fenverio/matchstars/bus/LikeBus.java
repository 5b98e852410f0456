/*
 * Keeps a single process-wide OttoThreadedBus, handed out by getInstance.
 */
package fenverio.matchstars.bus;

import com.squareup.otto.Bus;

public class LikeBus {

    private static final Bus BUS = new OttoThreadedBus();

    private LikeBus() {}

    public static Bus getInstance() {

        return BUS;
    }
}
