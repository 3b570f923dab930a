/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), named in
 * the manifest: it passes every RECEIVE/REGISTRATION broadcast it gets on to the app's
 * GCMIntentService, as GCM's receiver does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Takes no wake lock, unlike the GCM library's receiver.
        GCMRegistrar.deliver(context, new Intent(intent));
    }
}
