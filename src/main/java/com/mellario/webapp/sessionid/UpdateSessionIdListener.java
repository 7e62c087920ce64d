/*
 * Callback contract through which SessionIdRequest hands SessionIdManager a new session id and its
 * lifetime in seconds, and through which the id can be cleared.
 */
package com.mellario.webapp.sessionid;

public interface UpdateSessionIdListener {

    public void updateSIdAndValidTime(String sid, int interval);
    public void destroySessionId();
}
