/*
 * One shared OttoThreadedBus for the process, returned by getInstance.
 */
package fenverio.matchstars.bus;

import com.squareup.otto.Bus;

public class MatchBus {

    private static final Bus BUS = new OttoThreadedBus();

    private MatchBus() {}

    public static Bus getInstance() {

        return BUS;
    }
}
