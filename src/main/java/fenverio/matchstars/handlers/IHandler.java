/*
 * A single callback with no arguments and no result, run on demand.
 */
package fenverio.matchstars.handlers;

public interface IHandler {

    void handle();
}
