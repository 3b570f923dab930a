/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm). Google's push
 * service is not rebuilt here: register() makes a registration id on the device, stores it and
 * hands it to the app's GCMIntentService as GCM would (a REGISTRATION intent started at the
 * service, which GCMBaseIntentService dispatches to onRegistered). Nothing leaves the device.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException on a device too old for GCM (before API 8). */
    public static void checkDevice(Context context) {
        // Only the API level is checked here; the GCM library also throws when the Google Services
        // Framework package is missing.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * Throws IllegalStateException unless the manifest uses the permissions
     * &lt;package&gt;.permission.C2D_MESSAGE and com.google.android.c2dm.permission.RECEIVE and
     * declares the service &lt;package&gt;.GCMIntentService.
     */
    public static void checkManifest(Context context) {
        // The GCM library checks other things: the defined C2D_MESSAGE permission and receivers
        // guarded by the c2dm SEND permission, not the service.
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + packageName, e);
        }
        String[] requested = info.requestedPermissions != null ? info.requestedPermissions : new String[0];
        for (String permission : new String[] { packageName + ".permission.C2D_MESSAGE",
                "com.google.android.c2dm.permission.RECEIVE" }) {
            if (!Arrays.asList(requested).contains(permission)) {
                throw new IllegalStateException("Application does not define permission " + permission);
            }
        }
        String service = serviceClassName(context);
        if (info.services != null) {
            for (ServiceInfo s : info.services) {
                if (service.equals(s.name)) {
                    return;
                }
            }
        }
        throw new IllegalStateException("No service " + service + " declared in the manifest");
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Makes a registration id, stores it and starts the app's GCMIntentService with a REGISTRATION
     * intent carrying it (onRegistered).
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** Starts the app's GCMIntentService with the intent, as GCM's broadcast receiver does. */
    static void deliver(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), serviceClassName(context));
        context.startService(intent);
    }

    private static String serviceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
