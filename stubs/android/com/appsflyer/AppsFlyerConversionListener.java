/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener (com.appsflyer): the callback
 * with an install's attribution data. See AppsFlyerLib for what the stand-in reports.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);
}
