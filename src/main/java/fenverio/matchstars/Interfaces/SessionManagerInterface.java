package fenverio.matchstars.Interfaces;

import fenverio.matchstars.Uteis.SessionManager;

/**
 * An activity that shares its SessionManager with the fragments it hosts.
 */
public interface SessionManagerInterface {

    SessionManager getSessionManager();
}
