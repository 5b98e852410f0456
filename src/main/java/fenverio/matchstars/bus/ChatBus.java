/*
 * Holds one OttoThreadedBus for the whole process, reached through getInstance.
 */
package fenverio.matchstars.bus;

import com.squareup.otto.Bus;

public class ChatBus {

    private static final Bus BUS = new OttoThreadedBus();

    private ChatBus() { }

    public static Bus getInstance(){

        return BUS;
    }
}
