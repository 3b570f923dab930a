/*
 * Stand-in for the Facebook SDK 3.x Session (com.facebook). Facebook sign-in is not rebuilt here:
 * opening a session opens it at once for the user named by the system property facebook.user
 * ("id,first name,last name,email"), with the access token "fbtoken-<id>". When the property is
 * unset or empty the sign-in counts as cancelled: the state becomes CLOSED_LOGIN_FAILED and the
 * callback gets a FacebookOperationCanceledException. allowLoginUI makes no difference. Callbacks
 * are delivered on the main looper. There is no login screen, so onActivityResult has nothing to
 * take.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;

    private String accessToken;

    private Date expirationDate;

    /** The facebook.user value the session was opened for; Request answers this user. */
    String user;

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        if (callback != null) {
            session.callbacks.add(callback);
        }
        String user = System.getProperty("facebook.user");
        if (user != null && user.trim().length() > 0) {
            session.user = user;
            session.accessToken = "fbtoken-" + user.split(",")[0].trim();
            session.expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            // The session goes straight from CREATED to OPENED here; the SDK passes through
            // OPENING first.
            session.changeState(SessionState.OPENED, null);
        } else {
            session.changeState(SessionState.CLOSED_LOGIN_FAILED,
                    new FacebookOperationCanceledException("Log in attempt aborted."));
        }
        return session;
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final synchronized boolean isOpened() {
        return state.isOpened();
    }

    public final synchronized String getAccessToken() {
        return accessToken;
    }

    public final synchronized Date getExpirationDate() {
        return expirationDate;
    }

    public final void closeAndClearTokenInformation() {
        synchronized (this) {
            accessToken = null;
            expirationDate = null;
            user = null;
            if (state.isClosed()) {
                return;
            }
        }
        changeState(SessionState.CLOSED, null);
    }

    private void changeState(final SessionState newState, final Exception exception) {
        final List<StatusCallback> toCall;
        synchronized (this) {
            state = newState;
            toCall = new ArrayList<StatusCallback>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }
}
