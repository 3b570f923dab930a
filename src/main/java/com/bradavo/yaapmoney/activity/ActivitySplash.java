/*
 * Startup screen. It creates the MoneyUtils singleton that every later call here depends on,
 * starts attribution tracking, records the screen opening, loads contacts and shows the version.
 * It then hands control to a background thread. That thread sets up push messaging, either
 * requesting a registration or reusing the stored id. It then waits SPLASH_SLEEP milliseconds and
 * opens either the login screen for registered users or a registration flow, finishing the splash
 * in every branch.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.android.gcm.GCMRegistrar;
import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

import java.util.Locale;

/**
 *	Pantalla de introduccion a MoneyWallet
 *  
 * 
 */


public class ActivitySplash extends Activity {
    // Splash screen timer
    public static final int SPLASH_SLEEP = 1500;
    /**
     * Static application context, assigned first thing in onCreate, before the superclass call.
     */
    public static Context ourContext;
    
	
	protected TextView myTextViewVersion;
	
	/**
	 * 	Ciclo de vida de la actividad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    ourContext = getApplicationContext();
	    Locale lc = Locale.getDefault();
		String strLanguage = lc.getLanguage();
		
		super.onCreate(savedInstanceState);
		// Antes de pintar nada, se hace el new de MoneyUtils //
		MoneyUtils.create(getApplicationContext());

		// Así miramos si es una aplicación de sistema o no //
		MoneyUtils.applicationIsSystemApp(this);
				
		// ponemos el flag de cierre a false //
		MoneyUtils.setCloseSign(false);
		// Seteamos el id de la llamada a Appsflyer//
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");		
		
		AppsFlyerLib.sendTracking(getApplicationContext());
		// The conversion listener comes from the singleton created above, so this call must stay
		// after MoneyUtils.create.
		AppsFlyerLib.registerConversionListener(this, MoneyUtils.getInstance().getAppFlyerConversionConverter());
		
		// Cargando parámetros de AppsFlyer//
		AppsFlyerProperties.getInstance();		
		
		setContentView(R.layout.splash);

		Intent i = getIntent();
		i.getData();

		MoneyUtils.getInstance().getUniqueID();
		String packagename = getPackageName();
		
		MoneyUtils.getInstance().pushEventOpenScreen("splash");
		LogMgr.getInstance().debug("splash");

		MoneyUtils.getInstance().getContactsFromAgenda(true);		
		
		myTextViewVersion = (TextView) findViewById(R.id.textViewVersion);
		if (myTextViewVersion != null) {
			// Outside the production environment, the environment's enum name is appended to the
			// version name after a space.
			if (!MoneyUtils.getInstance().isPROEnvironment()) {
				myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName() + " " + 
											MoneyUtils.getInstance().getEnvironment().name());
			} else {
				myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName());				
			}
		}

		
		Thread t = new Thread() {
			public void run() {
				super.run();
				try {
					try {
						// hoock for push notifications
						GCMRegistrar.checkDevice(ActivitySplash.this);
						GCMRegistrar.checkManifest(ActivitySplash.this);
						String regId = GCMRegistrar.getRegistrationId(ActivitySplash.this);
						// An empty registration id means the device has no push registration yet,
						// so one is requested. Otherwise the stored id becomes the push token and
						// is sent along with the device info.
						if (regId.equals("")) {
							GCMRegistrar.register(ActivitySplash.this, "YOUR_GCM_SENDER_ID");
						} else {
							// Ponemos el token de push directamente//
							MoneyUtils.getInstance().setPushToken(regId);
							MoneyUtils.deviceInfo(regId, ActivitySplash.this);
						}
					} catch (Exception ex) {
						// Push setup errors are only logged, so the thread still waits and then
						// navigates.
						LogMgr.getInstance().error("Error registering push", ex);
					}
					// The wait starts after push setup, so the splash stays up for that setup time
					// plus 1500 ms.
					sleep(SPLASH_SLEEP);
				} catch (InterruptedException e) {
					// An interrupted wait is logged and navigation still proceeds below.
					LogMgr.getInstance().error("Error registering push", e);
				} 
				if (!MoneyUtils.getInstance().isRegistered()) {
					// The registro_inducido boolean resource chooses between the induced
					// registration flow and the walkthrough for users who are not registered.
					if (ActivitySplash.this.getResources().getBoolean(R.bool.registro_inducido)) {
						ActivitySplash.this.startActivity(FragmentActivityRegistroInducido1.getCallingIntent(ActivitySplash.this, false));						
					} else {
						ActivitySplash.this.startActivity(WalkthroughActivity.getCallingIntent(ActivitySplash.this, false));
					}
					// The splash finishes after starting the next screen, in both branches.
					ActivitySplash.this.finish();
				} else {
					Intent intentActivity = new Intent(ActivitySplash.this, ActivityLogin.class);
					ActivitySplash.this.startActivity(intentActivity);
					ActivitySplash.this.finish();
					
				}
			}
		};

		t.start();

	}


	@Override
	protected void onStop() {
		super.onStop();
	}

}
