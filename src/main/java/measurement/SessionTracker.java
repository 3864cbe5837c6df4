/*
 * SessionManager for the host that also keeps a SessionState.
 */
package measurement;

import session.SessionManager;

public class SessionTracker extends SessionManager {
    public final SessionState sessionState = new SessionState();

    public SessionTracker(ComponentHost host) {
        super(host);
    }
}
