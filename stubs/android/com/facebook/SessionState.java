/*
 * Stand-in for the Facebook SDK 3.x SessionState (com.facebook): the states a stand-in Session
 * goes through (see Session).
 */
package com.facebook;

/**
 * The SDK also has the OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
    CREATED(false, false),
    OPENED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
