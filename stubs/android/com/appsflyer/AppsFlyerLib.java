/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer). Install attribution is not
 * rebuilt here and nothing leaves the device: the key and the tracking calls do nothing, and a
 * conversion listener is told of an organic install ({"af_status": "Organic"}, no campaign data),
 * on the main looper.
 */
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }

    public static void registerConversionListener(Context context, final AppsFlyerConversionListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<String, String>();
                data.put("af_status", "Organic");
                listener.onInstallConversionDataLoaded(data);
            }
        });
    }
}
