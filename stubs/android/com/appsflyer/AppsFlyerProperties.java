/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerProperties (com.appsflyer): the app only fetches the
 * instance, which holds nothing here.
 */
package com.appsflyer;

public class AppsFlyerProperties {

    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }
}
