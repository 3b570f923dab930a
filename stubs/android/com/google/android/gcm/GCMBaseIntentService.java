/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): the
 * IntentService that receives what GCM sends. onHandleIntent dispatches a
 * com.google.android.c2dm.intent.RECEIVE intent (a push; the message is in its extras) to
 * onMessage, and a com.google.android.c2dm.intent.REGISTRATION intent (the only kind GCMRegistrar
 * sends: a new id) to onRegistered. It is public so that a host can hand an intent to a service it built.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A REGISTRATION intent with an error or unregistered extra is dropped here, where the GCM
        // library calls onError or onUnregistered.
        if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)
                && intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID) != null) {
            onRegistered(this, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        }
    }
}
