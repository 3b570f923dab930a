/*
 * Handles GCM callbacks for push messaging. On registration it hands the registration id to
 * MoneyUtils, as the push token only when stored user data is valid and always as device info.
 * When a message arrives and push is enabled in preferences, it applies an optional badge count,
 * stores an optional campaign id, and picks a launch target from the stored user state. It then
 * posts a high-priority notification whose tap opens that target through a back stack rooted at
 * ActivitySplash.
 */
package com.bradavo.yaapmoney;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;
import com.bradavo.yaapmoney.activity.ActivitySplash;
import com.bradavo.yaapmoney.activity.MainActivity;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	protected GCMIntentService(String senderId) {
		super(senderId);
	}

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * The push token is only set when MoneyUtils reports valid stored data, but deviceInfo
	 * receives the registration id in every case.
	 */
	@Override
	protected void onRegistered(Context aContext, String aRegistrationId) {
		if(MoneyUtils.isValidNoMatterUserInfo())
			MoneyUtils.getInstance().setPushToken(aRegistrationId);
		MoneyUtils.deviceInfo(aRegistrationId, aContext);
	}

	/**
	 * When the push preference is off, the method returns without touching the badge, preferences
	 * or notifications.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(Context aCtx, Intent aResultIntent) {
		if(MoneyUtils.getSharedPreferencePushEnabled(aCtx)){
			// The millisecond clock cast to int serves as the notification id, so consecutive
			// messages normally post separate notifications instead of replacing one another.
			int requestID = (int) System.currentTimeMillis();
			Notification notif = new Notification(R.drawable.push, getString(R.string.notification_flow_texto), 0);

			if(aResultIntent != null){
				if(aResultIntent.getExtras().containsKey("badge")){
					// The badge extra arrives as a string; a non-numeric value throws inside the
					// try, is printed and skipped, and the notification is still posted.
					try{
						MoneyUtils.setBadge(this, Integer.parseInt(aResultIntent.getExtras().getString("badge")));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			Intent i;
			//Verifica si existe el usuario y el token
			if(!MoneyUtils.isValidNoMatterUserInfo()){
				i = new Intent(this, ActivitySplash.class);
			}else{
				//Verifica si el usuario y el token son correctos
				if(MoneyUtils.getInstance().getUserInfo() != null){
					MoneyUtils.getInstance().pushNotification();
					i = new Intent(this, MainActivity.class);
				}else{
					i = new Intent(this, ActivitySplash.class);
				}
			}
			if(aResultIntent != null){
				// The campaign id is written to default shared preferences under the
				// "PREFERENCE_PUSH_CAMAPIGN" key; commit writes synchronously before the
				// notification is built.
				if(aResultIntent.getExtras().containsKey("idcampaign")){
					String idCampaign = aResultIntent.getExtras().getString("idcampaign");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aCtx);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("PREFERENCE_PUSH_CAMAPIGN", idCampaign);
					editor.commit();
				}
			}

			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target already in the
			// task and clears the activities above it, rather than stacking a new copy.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			String detalle = getString(R.string.notification_flow_texto_2);

			// The "mensaje" extra, when present, replaces the default detail text used for both
			// the content text and the expanded text.
			if(aResultIntent.getStringExtra("mensaje") != null)
				detalle = aResultIntent.getStringExtra("mensaje");

			notif.setLatestEventInfo(this, getString(R.string.notification_flow_texto), detalle, pi);
			notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
			notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE; 

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) aCtx.getSystemService(ns);

			// The large icon is scaled to the platform's notification large-icon dimensions, and
			// BigTextStyle lets a long detail show in full when expanded.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(aCtx)
			.setSmallIcon(R.drawable.icono_money_blanco_push_24x24)
			.setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(aCtx.getResources(), R.drawable.icono_yaap_money_push_verde_435x435), 
					(int)getResources().getDimension(android.R.dimen.notification_large_icon_width), 
					(int)getResources().getDimension(android.R.dimen.notification_large_icon_height), 
					true))
					.setContentTitle(getString(R.string.notification_flow_texto))
					.setContentText(detalle)
					.setPriority(Notification.PRIORITY_MAX)
					.setVibrate(new long[] { 1000L})
					.setLights(Color.GREEN, 1000, 1000)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(detalle));

			// The PendingIntent built here replaces the earlier one and becomes the content
			// intent, so Back from the opened screen walks the parent stack declared for
			// ActivitySplash.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(aCtx);
			stackBuilder.addParentStack(ActivitySplash.class);
			stackBuilder.addNextIntent(i);
			pi = stackBuilder.getPendingIntent(
					0,
					23);

			mBuilder.setContentIntent(pi);
			notif = mBuilder.build();

			// build() returns a new Notification, so the flags and defaults set on the earlier
			// object are lost and must be set again before notify.
			notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
			notif.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE; 
			mNotificationManager.notify(requestID, notif);
		}
	}

	/**
	 * Registration errors and unregistration are received but ignored.
	 */
	@Override
	protected void onError(Context arg0, String aErrorId) {
	}

	@Override
	protected void onUnregistered(Context aContext, String aRegistrationId) {

	}

}
