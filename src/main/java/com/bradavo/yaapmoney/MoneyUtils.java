/*
 * Holds one process-wide instance that every screen reads and writes: the logged-in user, the data
 * of the money operation in progress, the four contact sources, and helpers for dialogs, device
 * data, formatting and analytics. Replies to this class's own requests come back on the private
 * main-looper handler, keyed by msg.arg1. There they update the user info and the Facebook and
 * Twitter lists, then notify the registered listeners. Background threads read the address book
 * and download photos, and they always post their results to the main thread before touching
 * shared lists or calling listeners. create must run before getInstance returns anything, reset
 * comes before each login, and userChanged drops what belonged to the previous account.
 */
package com.bradavo.yaapmoney;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bradavo.yaapmoney.activity.ActivitySplash;
import com.bradavo.yaapmoney.activity.FragmentContactos;
import com.bradavo.yaapmoney.comm.CommMgr;
import com.bradavo.yaapmoney.comm.Response;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter.Twitter;

/**
 * App-wide singleton: login state and the current user, the money operation handed from screen to
 * screen, the contact lists (address book, in-app users, Facebook, Twitter), the shared UI helpers
 * and the analytics. ActivitySplash builds it with create(); every screen reaches it through
 * getInstance(). Listener callbacks and UI work always run on the main thread.
 */
public class MoneyUtils {

	/**
	 * Which flow the screens are in. reset sets it back to VOID, and it keeps its value until a
	 * screen sets another one.
	 */
	public enum CURRENT_OPERATION { VOID, ENVIO, SOLICITUD_1_1, SOLICITUD_1_N, ACEPTAR_PETICION, CASH_IN, CASH_OUT, INVITACION }

	/**
	 * Chooses the server base URL through getServer. The constructor starts on INT for debug
	 * builds and PRO otherwise, and setEnvironmente can switch it later.
	 */
	public enum ENVIRONMENT { PRO, PRE, PRE2, INT, INT2, APP1, APP2 }

	public enum SOURCE { NORMAL, ENVIO_UN_EURO }

	/**
	 * NONE when idle. refreshTWList sets DOWNLOADING_TW_LIST, and either the PETICION_TW_USERS
	 * reply or a download error sets NONE again.
	 */
	public enum TW_STATE { NONE, GETTING_TW_PERMISSIONS, DOWNLOADING_TW_LIST }

	/**
	 * The analytics log writes these constants through name(), so renaming a constant changes the
	 * logged event text.
	 */
	public enum TAG_MANAGER_EVENT { buttonClick, notificationsAction, okMessageSelection, requestContactSelected, sendContactSelected, requestConfirmationOK, requestConfirmationCancel, sendConfirmationOK, sendConfirmationCancel }

	/**
	 * Like the events, the keys reach the BI log through name(), so the constant names are the
	 * logged key names.
	 */
	public enum TAG_MANAGER_KEYS { screenName, buttonName, amount, comission, nContacts, contactType, isYaap, actionName, value }

	/** Sent to the MainActivity handler when the user's own photo has been loaded. */
	public static final int WHAT_USER_IMAGE_CHANGED = 3000;

	/** Inactivity after which the confirmation screens ask for the password again. */
	private static final long PASSWORD_IDLE_MS = 5 * 60 * 1000;

	// Request ids of the calls this class makes itself (msg.arg1 on myHandler)
	private static final int PETICION_USER_INFO = 1;
	/**
	 * Each id must differ from the others, because handleMessage chooses its branch only by
	 * msg.arg1.
	 */
	private static final int PETICION_FOUNDATIONS = 2;
	private static final int PETICION_ADD_SN_FB = 3;
	private static final int PETICION_SN_FRIENDS_FB = 4;
	private static final int PETICION_TW_USERS = 5;
	private static final int PETICION_SYNC_TW = 6;

	/**
	 * volatile so that other threads see the reference that create stored. It stays null until
	 * create runs.
	 */
	private static volatile MoneyUtils ourInstance;
	/**
	 * Static, so it is not tied to any instance and is still readable through isCloseSign after
	 * reset.
	 */
	private static volatile boolean ourCloseSign;

	/**
	 * Always the application context, because create passes getApplicationContext(). Holding it
	 * for the life of the process keeps no activity alive.
	 */
	private final Context myContext;
	/**
	 * Background threads post to the main thread through this handler: runOnUiThread, the
	 * address-book load, the Twitter results and the photo downloads all use it.
	 */
	private final Handler myMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read by getServer. CommMgr builds its URLs from getServer, so a change only takes effect
	 * through setEnvironmente.
	 */
	private volatile ENVIRONMENT myEnvironment;
	/**
	 * Replaced by setEnvironmente. Callers should fetch it through getCommMgr each time, because a
	 * kept reference still points at the previous server's URLs.
	 */
	private volatile CommMgr myCommMgr;
	private volatile String myPushToken;

	// Usuario
	private volatile Person myMe;
	/**
	 * Stays null until a reply that carries user info arrives. isValid treats null as "not logged
	 * in".
	 */
	private volatile Response.UserInfo myUserInfo;
	/**
	 * Used with myLoginErrors by incResetLoginErrors: the counter belongs to the email stored
	 * here.
	 */
	private String myLoginErrorsEmail;
	private int myLoginErrors;
	/**
	 * 0 means the password must be entered again (isPasswordNeed). onUserInteraction sets it back
	 * to 0 after a long pause.
	 */
	private long myLastPasswordWritten;
	/**
	 * Stays 0 until the first touch, so the first interaction never clears the password.
	 */
	private long myLastUserInteraction;
	private boolean myEuroToFriendSent;

	// Operación en curso
	private volatile CURRENT_OPERATION myCurrentOperation;
	private volatile double myCurrentQuantity;
	private volatile String myMessageOperation;
	/**
	 * reset puts a new empty list here, so screens can add to it without a null check after a
	 * login.
	 */
	private volatile List<Person> myListPersonsOperation;
	private volatile Response myResponse;
	private volatile int myEachRequestId;
	private volatile String myMessageResponse;
	private volatile Person myDetailContact;
	private volatile Person myContactSelected;
	/**
	 * Receives WHAT_USER_IMAGE_CHANGED from checkUserImageIsReady. While it is null the message is
	 * dropped.
	 */
	private Handler myHandlerMainActivity;

	// Contactos
	private volatile List<Person> myAgendaList;
	/**
	 * The filtered lists belong to the screens: this class only stores what they set. userChanged
	 * nulls the in-app, Facebook and Twitter ones.
	 */
	private List<Person> myAgendaListFiltered;
	/**
	 * Never null in this class. userChanged replaces it with a new empty list, and
	 * processYaapUsersFromLocalList adds to it in place.
	 */
	private List<Person> myYaapListUsers = new ArrayList<Person>();
	private List<Person> myYaapListFiltered;
	/**
	 * Null until the PETICION_FOUNDATIONS reply succeeds. getListFoundations turns null into an
	 * empty array.
	 */
	private volatile Response.FoundationInfoData[] myFoundations;
	/**
	 * Prevents a second foundation request while one is running. processUserInfo sets it before
	 * the request, and the reply clears it whatever the result.
	 */
	private boolean myFoundationsLoading;
	/**
	 * An empty string, not null, so isContactFilterActive starts false.
	 */
	private String myContactsFilter = "";
	private boolean myContactsFoundationUP;
	/**
	 * Copy-on-write lists let a listener remove itself inside a callback without breaking the loop
	 * that is calling it. They also let add and remove run from any thread.
	 */
	private final List<ILocalAgendaListener> myAgendaListeners = new CopyOnWriteArrayList<ILocalAgendaListener>();
	private final List<IYaapListener> myYaapListeners = new CopyOnWriteArrayList<IYaapListener>();
	private final List<IFBListener> myFBListeners = new CopyOnWriteArrayList<IFBListener>();
	private final List<ITWListener> myTWListeners = new CopyOnWriteArrayList<ITWListener>();

	// Facebook
	private volatile GraphUser myFBUser;
	/**
	 * Set true only after a successful "me" request. A closed session with an error sets it false.
	 */
	private volatile boolean myFbSDKConnected;
	private boolean myFBActivatingFromConfiguration;
	/**
	 * Raw friends as the Facebook SDK returns them. processSnFriendListFB turns them into Persons
	 * in myFacebookListProcessed.
	 */
	private List<GraphUser> myFacebookList;
	private List<Person> myFacebookListProcessed;
	private List<Person> myFBListFiltered;
	/**
	 * Handed out by getMonitorImagesFB. Nothing in this class synchronizes on it.
	 */
	private final Object myMonitorImagesFB = new Object();

	// Twitter
	private volatile TW_STATE myTWState = TW_STATE.NONE;
	/**
	 * Null when Twitter is not set up, after userChanged, or after a refused sync. refreshTWList
	 * starts it again as a new empty list.
	 */
	private List<Person> myTwitterListProcessed;
	private List<Person> myTWListFiltered;
	/**
	 * Set when a Twitter download throws, and cleared when a download succeeds.
	 */
	private volatile boolean myTwitterBlocked;
	private boolean myTwitterLoadAllContacts;
	/**
	 * Counts only the Persons that addTwitterFriends adds as new. refreshTWList sets it back to 0.
	 */
	private volatile int myCountTWLoaded;

	// UI
	private volatile ProgressDialog myProgressDialog;
	/**
	 * The context the current spinner belongs to. showProgressDialog compares it by identity to
	 * choose between updating the text and replacing the dialog.
	 */
	private Context myProgressContext;

	/**
	 * Replies of the calls made by this class. It lives on the main looper, so the lists it
	 * touches are only ever changed on the main thread.
	 */
	private final Handler myHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A KO reply still counts as success when it carries a body that
			// CommMgr.isValidResponse accepts. Any other what value, such as a timeout, is a
			// failure.
			boolean ok = msg.what == CommMgr.WHAT_COMM_OK
					|| (msg.what == CommMgr.WHAT_COMM_KO && msg.obj != null && getCommMgr().isValidResponse(msg));
			// Null when the message carries no Response, so the failure branches test it before
			// use.
			Response response = msg.obj instanceof Response ? (Response) msg.obj : null;
			switch (msg.arg1) {
			case PETICION_USER_INFO:
				if (ok) {
					// Refreshes getMe() and every blocked flag, and may start the foundation
					// request.
					processUserInfo(response);
				}
				break;
			case PETICION_FOUNDATIONS:
				// Cleared before the result is checked, so a failed load can be tried again by the
				// next processUserInfo.
				myFoundationsLoading = false;
				if (ok && response.getListFoundations() != null) {
					myFoundations = response.getListFoundations();
					// The photos are set on these same array elements later, from a background
					// thread, so screens may first see foundations without a photo.
					downloadFoundationPhotos(myFoundations);
				}
				break;
			case PETICION_ADD_SN_FB:
				if (ok) {
					// The reply to linking the network carries the updated user info. The
					// registered flag is stored, and the friends are loaded, only on success.
					processUserInfo(response);
					getPreferences().edit().putBoolean(getPreferenceFBRegistered(), true).commit();
					loadFacebookFriends();
				} else {
					for (IFBListener listener : myFBListeners) {
						// Each Facebook listener gets the server's message when there is a reply
						// body, and the generic communication error text otherwise.
						listener.onFBFacebookException(new FacebookException(response != null ? response.getErrorToUser() : getString(R.string.api_rest_error_comm)));
					}
				}
				break;
			case PETICION_SN_FRIENDS_FB:
				// A failed reply still builds the list, from the Facebook friends alone, because a
				// null array adds no in-app ids.
				processSnFriendListFB(ok ? response.getFriends() : null);
				break;
			case PETICION_TW_USERS:
				if (ok && response.getFriends() != null) {
					for (Response.Friend friend : response.getFriends()) {
						// Each server entry is matched by contact code against the Twitter ids
						// that addTwitterFriends sent. Entries without contact info are skipped.
						Person p = friend.getContactInfo() == null ? null : findSocial(myTwitterListProcessed, null, friend.getContactInfo().getContactCode());
						if (p != null && filledString(friend.getUserIdYaap())) {
							p.setIdYaap(friend.getUserIdYaap());
							// Blocked is recomputed from the blocked list of the current user
							// info.
							p.setBlocked(isBlockedId(p.getIdYaap()));
						}
					}
				}
				// The download counts as finished whatever the reply. The state goes back to NONE,
				// and listeners hear onTWListDownloaded even after a failure.
				myTWState = TW_STATE.NONE;
				for (ITWListener listener : myTWListeners) {
					listener.onTWListDownloaded();
				}
				break;
			case PETICION_SYNC_TW:
				if (ok) {
					processUserInfo(response);
				} else if (response != null && response.getCresol() != null) {
					// El servidor no acepta la cuenta local de twitter: se olvida
					getPreferences().edit().remove(getPreferenceTWToken()).remove(getPreferenceTWSecret()).remove(getPreferenceTWUserId()).commit();
					// With a null list, findYaapUser and getPersonFromContactInfo skip Twitter
					// until refreshTWList builds it again.
					myTwitterListProcessed = null;
				}
				break;
			}
		}
	};

	private MoneyUtils(Context aContext) {
		myContext = aContext;
		// BuildConfig.DEBUG is fixed when the app is built, so release builds always start on PRO.
		myEnvironment = BuildConfig.DEBUG ? ENVIRONMENT.INT : ENVIRONMENT.PRO;
		// reset gives myMe and the operation list their non-null starting values before any screen
		// can read them.
		reset();
	}

	/**
	 * Builds the singleton around the application context. The instance is published before the
	 * CommMgr is built (its URLs come from getServer()) and before LogMgr is first asked for, which
	 * must happen on this (main) thread.
	 */
	public static void create(Context aContext) {
		// Wrapped in getApplicationContext so the singleton never keeps the calling activity.
		MoneyUtils mu = new MoneyUtils(aContext.getApplicationContext());
		ourInstance = mu;
		// Until this line runs, getCommMgr() returns null.
		mu.myCommMgr = new CommMgr();
		LogMgr.getInstance();
	}

	public static MoneyUtils getInstance() {
		// Null before create. Code that may run before the splash should first test isValid or
		// isValidNoMatterUserInfo.
		return ourInstance;
	}

	/** The singleton exists, whether or not a user is logged in. */
	public static boolean isValidNoMatterUserInfo() {
		// myContext is final and set in the constructor, so this is true once create has run with
		// a context.
		return ourInstance != null && ourInstance.myContext != null;
	}

	/** The singleton exists and holds the user info of a logged-in user. */
	public static boolean isValid() {
		return isValidNoMatterUserInfo() && ourInstance.myUserInfo != null;
	}

	/** Starts the app again from the splash, on a new task. */
	public static void launchSplash(Context aContext) {
		Intent i = new Intent(aContext, ActivitySplash.class);
		// NEW_TASK is required when aContext is not an activity, and CLEAR_TASK removes every
		// screen of the old task, so the splash starts alone.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		aContext.startActivity(i);
	}

	/** "The user is leaving the app": false at the splash, true from login or home; the screens below then close. */
	public static void setCloseSign(boolean aClose) {
		ourCloseSign = aClose;
	}

	public static boolean isCloseSign() {
		return ourCloseSign;
	}

	/**
	 * Clears the user's state before a login: a new empty "me" (the login code then sets its
	 * credentials) and no user info. Device data (address book, push token, environment,
	 * preferences) stays.
	 */
	public void reset() {
		// A new Person, so nothing of the previous user survives here. A screen that kept the old
		// getMe() still holds the old object.
		myMe = new Person();
		myUserInfo = null;
		myCurrentOperation = CURRENT_OPERATION.VOID;
		myCurrentQuantity = 0;
		myMessageOperation = "";
		// A new list rather than clear(), so a screen still holding the previous operation's list
		// does not see it change.
		myListPersonsOperation = new ArrayList<Person>();
		myResponse = null;
		myEachRequestId = -1;
		myMessageResponse = null;
		myDetailContact = null;
		myContactSelected = null;
		myEuroToFriendSent = false;
		myFBActivatingFromConfiguration = false;
		// The contact lists, the Facebook and Twitter data and the filters are not touched here.
		// userChanged clears those when the account differs.
		myFoundations = null;
	}

	/** Drops what was cached for the previous user: social lists and keys, in-app users, photos. */
	public void userChanged(Context aContext) {
		// Removes every Facebook and Twitter key in one commit. The unique id, the push flag and
		// the registered flag stay.
		getPreferences().edit().remove(getPreferenceFBId()).remove(getPreferenceFBToken()).remove(getPreferenceFBRegistered())
				.remove(getPreferenceFBGetInfoStarted()).remove(getPreferenceTWToken()).remove(getPreferenceTWSecret())
				.remove(getPreferenceTWUserId()).commit();
		if (Session.getActiveSession() != null) {
			// Also clears the SDK's cached token, so getFBInfo cannot silently reopen the previous
			// account.
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		myFBUser = null;
		myFbSDKConnected = false;
		myFacebookList = null;
		myFacebookListProcessed = null;
		myFBListFiltered = null;
		myTwitterListProcessed = null;
		myTWListFiltered = null;
		myTwitterBlocked = false;
		myTwitterLoadAllContacts = false;
		// A new list instead of clearing, so the next user's additions never show up in a list an
		// open screen still holds.
		myYaapListUsers = new ArrayList<Person>();
		myYaapListFiltered = null;
		if (myAgendaList != null) {
			// Address-book Persons are kept because they belong to the device. Only the in-app id
			// and the blocked flag attached to them are removed.
			for (Person p : myAgendaList) {
				p.setIdYaap(null);
				p.setBlocked(false);
			}
		}
		// listFiles returns null when the directory cannot be read, which is why the check
		// follows.
		File[] files = aContext.getFilesDir().listFiles();
		if (files != null) {
			for (File f : files) {
				// These prefixes match getPhotoPathYaapSmall, getPhotoPathYaapBig and
				// getPhotoPathMeFB, so every cached user photo is deleted. A new photo file name
				// must keep one of them to be cleared here.
				if (f.getName().startsWith("yaap_") || f.getName().startsWith("fb_")) {
					f.delete();
				}
			}
		}
	}

	/** Every touch: after a long pause the password is asked again on the confirmation screens. */
	public void onUserInteraction() {
		long now = System.currentTimeMillis();
		// PASSWORD_IDLE_MS is 300000 ms. A touch 301000 ms after the previous one clears the
		// password time, while a touch after 299000 ms leaves it.
		if (myLastUserInteraction != 0 && now - myLastUserInteraction > PASSWORD_IDLE_MS) {
			myLastPasswordWritten = 0;
		}
		// Updated after the check, so each measured gap is between two consecutive touches and not
		// since the password was typed.
		myLastUserInteraction = now;
	}

	public Context getContext() {
		return myContext;
	}

	public String getString(int aResId) {
		return myContext.getString(aResId);
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(myContext);
	}

	/////////////////////////////////////////// Entorno

	public ENVIRONMENT getEnvironment() {
		return myEnvironment;
	}

	/** The CommMgr fixes its URLs when built, so a new one is made for the new server. */
	public void setEnvironmente(ENVIRONMENT aEnv) {
		myEnvironment = aEnv;
		// A new CommMgr is needed because the current one keeps the URLs of the server it was
		// built for.
		myCommMgr = new CommMgr();
	}

	/** Base URL of the environment's server; the system property server.url takes its place. */
	public String getServer() {
		// A non-blank server.url wins over every environment. A value of only spaces counts as
		// unset, because filledString trims.
		String retorno = System.getProperty("server.url");
		if (!filledString(retorno)) {
			switch (myEnvironment) {
			case PRE: retorno = CommMgr.SERVER_PRE; break;
			case PRE2: retorno = CommMgr.SERVER_PRE2; break;
			case INT: retorno = CommMgr.SERVER_INT; break;
			case INT2: retorno = CommMgr.SERVER_INT2; break;
			case APP1: retorno = CommMgr.SERVER_APP1; break;
			case APP2: retorno = CommMgr.SERVER_APP2; break;
			// PRO, and any value not listed above, use the production server.
			default: retorno = CommMgr.SERVER_PRO;
			}
		}
		return retorno;
	}

	public boolean isPROEnvironment() {
		return myEnvironment == ENVIRONMENT.PRO;
	}

	public boolean isFakeCommunications() {
		// Only the text "true", in any case, in that string resource turns fake communications on.
		return getString(R.string.fake_communicacion).equalsIgnoreCase("true");
	}

	public CommMgr getCommMgr() {
		return myCommMgr;
	}

	/////////////////////////////////////////// Dispositivo

	public String getVersionName() {
		return getVersionName(myContext);
	}

	private static String getVersionName(Context aContext) {
		try {
			// Any failure, such as an unknown package, gives "", so callers can join the result
			// into text without a null check.
			return aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return "";
		}
	}

	/** A random id made on first use and kept in the preferences. */
	public String getUniqueID() {
		return getUniqueID(myContext);
	}

	private static synchronized String getUniqueID(Context aContext) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(aContext);
		String retorno = sp.getString("PREFERENCE_UNIQUE_ID", null);
		if (retorno == null) {
			// Created only once: the method is static synchronized and commits before returning,
			// so two threads asking at the same time get the same id.
			retorno = UUID.randomUUID().toString();
			sp.edit().putString("PREFERENCE_UNIQUE_ID", retorno).commit();
		}
		return retorno;
	}

	/** The telephony device id, or the unique id where the platform does not give it. Never null. */
	@SuppressWarnings("deprecation")
	public static String getImei(Context aContext) {
		String retorno = null;
		try {
			// May throw, for instance without the phone-state permission, or return null or blank
			// on devices without telephony. In every such case the unique id is used instead.
			retorno = ((TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception ex) {
			// sin permiso o sin telefonía
		}
		if (!filledString(retorno)) {
			retorno = getUniqueID(aContext);
		}
		return retorno;
	}

	public static boolean applicationIsSystemApp(Context aContext) {
		int flags = aContext.getApplicationInfo().flags;
		// Either flag counts: an app installed with the system image, or one of those that has
		// since been updated.
		return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
	}

	/**
	 * Reports the device and its push id to the device-info collector, in the background. With the
	 * property server.url set, the collector's path is asked on that host.
	 */
	public static void deviceInfo(final String aRegistrationId, final Context aContext) {
		// Runs on its own thread because network calls on the main thread are not allowed. Nothing
		// waits for it, and failures are only printed.
		new Thread() {
			public void run() {
				try {
					String url = CommMgr.URL_DEVICE_INFO;
					String server = System.getProperty("server.url");
					if (filledString(server)) {
						URL host = new URL(server);
						url = host.getProtocol() + "://" + host.getAuthority() + new URL(CommMgr.URL_DEVICE_INFO).getPath() + "?";
					}
					// Every value is URL-encoded as UTF-8. getImei never returns null, so encoding
					// it cannot fail on null.
					url += "regId=" + URLEncoder.encode(aRegistrationId, "UTF-8")
							+ "&deviceId=" + URLEncoder.encode(getImei(aContext), "UTF-8")
							+ "&deviceType=And"
							+ "&model=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")
							+ "&osVersion=" + URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE), "UTF-8")
							+ "&appVersion=" + URLEncoder.encode(String.valueOf(getVersionName(aContext)), "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setInstanceFollowRedirects(false);
					// getResponseCode sends the request and reads only the status. The body is
					// never read, and the connection is closed right after.
					conn.getResponseCode();
					conn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	public String getDefaultAreaCode() {
		// The Spanish prefix. removeAreaCodeAndSpaces strips the same prefix when comparing
		// numbers.
		return "+34";
	}

	/** The app's own FAQ page (res/raw/faq.html). */
	public String getFaqURL() {
		// The android_res scheme lets a WebView load the raw resource straight from the APK.
		return "file:///android_res/raw/faq.html";
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context aContext) {
		ConnectivityManager cm = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Display name of the device owner's profile, or null. */
	public static String getOwnerName(Context aContext) {
		String retorno = null;
		try {
			// The profile query needs contacts access. A refusal throws and is caught below, which
			// leaves null.
			Cursor c = aContext.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
					new String[] { ContactsContract.Profile.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Only the first row of the profile is read.
					retorno = c.getString(0);
				}
				c.close();
			}
		} catch (Exception ex) {
			// sin acceso al perfil
		}
		return retorno;
	}

	/** The first account on the device named by an email address (Google first), or null. */
	public static String getOwnerEmail(Context aContext) {
		String retorno = null;
		try {
			AccountManager am = AccountManager.get(aContext);
			// Google accounts are scanned first, so one of them wins over other account types. The
			// null check keeps the first match, and the second loop adds nothing once an address
			// is found.
			for (Account account : am.getAccountsByType("com.google")) {
				if (retorno == null && account.name.contains("@")) {
					retorno = account.name;
				}
			}
			for (Account account : am.getAccounts()) {
				if (retorno == null && account.name.contains("@")) {
					retorno = account.name;
				}
			}
		} catch (Exception ex) {
			// sin permiso de cuentas
		}
		return retorno;
	}

	public static String getOwnerPhone(Context aContext) {
		try {
			// Null when the permission is refused or there is no telephony. The platform may also
			// return null or an empty number.
			return ((TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception ex) {
			return null;
		}
	}

	public static void vibrate(Context aContext) {
		Vibrator v = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) {
			// Vibrates for 300 ms. Devices without a vibrator service are skipped.
			v.vibrate(300);
		}
	}

	/** Launcher-icon badge through the badge broadcast that launchers listen to; 0 clears it. */
	public static void setBadge(Context aContext, int aCount) {
		// The broadcast needs the class of the launcher activity. A package without a launcher
		// entry sends nothing.
		Intent launcher = aContext.getPackageManager().getLaunchIntentForPackage(aContext.getPackageName());
		if (launcher != null && launcher.getComponent() != null) {
			Intent i = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			i.putExtra("badge_count", aCount);
			i.putExtra("badge_count_package_name", aContext.getPackageName());
			i.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
			aContext.sendBroadcast(i);
		}
	}

	/////////////////////////////////////////// Usuario

	public Person getMe() {
		return myMe;
	}

	public Response.UserInfo getUserInfo() {
		return myUserInfo;
	}

	/**
	 * Keeps the user info of a reply and copies it into getMe(). Replies without user info leave
	 * the previous one. The login email (the credentials) stays first and the password is kept.
	 */
	public void processUserInfo(Response aResponse) {
		if (aResponse == null || aResponse.getUserInfo() == null) {
			return;
		}
		Response.UserInfo ui = aResponse.getUserInfo();
		// Stored whole. In the copy below only blank fields are skipped, so getMe() keeps its
		// earlier value for those fields.
		myUserInfo = ui;
		Person me = getMe();
		// Ids in the Person lists are strings. This is the form that isMe and findYaap compare
		// against.
		me.setIdYaap(String.valueOf(ui.getIdYaap()));
		if (filledString(ui.getName())) {
			me.setName(ui.getName());
		}
		if (filledString(ui.getSurname1())) {
			me.setMiddleName(ui.getSurname1());
		}
		if (filledString(ui.getSurname2())) {
			me.setLastName(ui.getSurname2());
		}
		if (filledString(ui.getNicknName())) {
			me.setNickName(ui.getNicknName());
		}
		if (filledString(ui.getPronvincia())) {
			me.setProvince(ui.getPronvincia());
		}
		if (filledString(ui.getTypeCashIn())) {
			me.setCashinType(ui.getTypeCashIn());
		}
		// Everything but digits is removed before parsing. For example, "07/03/1985 00:00" becomes
		// "070319850000", and its first 8 digits are parsed with CommMgr.FORMAT_DATE.
		String fecha = ui.getDateOfBirth() == null ? "" : ui.getDateOfBirth().replaceAll("[^0-9]", "");
		// Fewer than 8 digits, or a date that does not parse, leaves the previous birthday in
		// place.
		if (fecha.length() >= 8) {
			try {
				me.setBirthDay(new SimpleDateFormat(CommMgr.FORMAT_DATE).parse(fecha.substring(0, 8)));
			} catch (Exception ex) {
				// fecha no válida
			}
		}
		// The phone list is replaced only when at least one number is non-blank. Emails, by
		// contrast, are added through addEmail to those already held.
		if (ui.getPhones() != null && ui.getPhones().length > 0) {
			List<String> phones = new ArrayList<String>();
			for (Response.UserInfo.PhoneInfoes phone : ui.getPhones()) {
				if (filledString(phone.getPhoneNumber())) {
					phones.add(phone.getPhoneNumber());
				}
			}
			if (phones.size() > 0) {
				me.setListPhoneNumber(phones);
			}
		}
		if (ui.getEmails() != null) {
			for (Response.UserInfo.EmailInfoes email : ui.getEmails()) {
				if (filledString(email.getEmail())) {
					me.addEmail(email.getEmail());
				}
			}
		}
		me.setAvailableBalance(ui.getBalance());
		// bloqueados
		List<List<Person>> listas = new ArrayList<List<Person>>();
		listas.add(myYaapListUsers);
		listas.add(myAgendaList);
		listas.add(myFacebookListProcessed);
		listas.add(myTwitterListProcessed);
		for (List<Person> lista : listas) {
			if (lista != null) {
				for (Person p : lista) {
					p.setBlocked(isBlockedId(p.getIdYaap()));
				}
			}
		}
		// The first user info starts the foundation request. Once the foundations are loaded, or
		// while they are loading, no other request is made.
		if (myFoundations == null && !myFoundationsLoading) {
			myFoundationsLoading = true;
			getCommMgr().getFoundationList(myHandler, PETICION_FOUNDATIONS, null, null);
		}
	}

	/** Refreshes the user info in the background. */
	public void sendGetUserInfo() {
		// The reply goes to PETICION_USER_INFO in myHandler, which calls processUserInfo on
		// success. Failures are silent.
		getCommMgr().getUserInfo(myHandler, PETICION_USER_INFO, null, null);
	}

	public boolean isMe(Person aPerson) {
		// The same object is always "me". Otherwise both in-app ids must be equal, and a blank id
		// never matches.
		return aPerson == getMe() || (aPerson != null && filledString(aPerson.getIdYaap()) && aPerson.getIdYaap().equals(getMe().getIdYaap()));
	}

	public Response.ContactInfo[] getListBlockedUsers() {
		Response.ContactInfo[] retorno = myUserInfo == null ? null : myUserInfo.getListBlockedContacts();
		// An empty array instead of null, so callers can loop without a check.
		return retorno == null ? new Response.ContactInfo[0] : retorno;
	}

	private boolean isBlockedId(String aIdYaap) {
		if (filledString(aIdYaap)) {
			for (Response.ContactInfo ci : getListBlockedUsers()) {
				// Matched on each blocked entry's contact code. Blank ids never count as blocked.
				if (aIdYaap.equals(ci.getContactCode())) {
					return true;
				}
			}
		}
		return false;
	}

	public Response.FoundationInfoData[] getListFoundations() {
		Response.FoundationInfoData[] retorno = myFoundations;
		return retorno == null ? new Response.FoundationInfoData[0] : retorno;
	}

	/** Foundation categories in first-seen order. */
	public List<String> getCategorias() {
		List<String> retorno = new ArrayList<String>();
		for (Response.FoundationInfoData f : getListFoundations()) {
			// Blank categories and repeats are skipped. Foundations in categories A, B, A and ""
			// give [A, B].
			if (filledString(f.getCategory()) && !retorno.contains(f.getCategory())) {
				retorno.add(f.getCategory());
			}
		}
		return retorno;
	}

	public Response.UserInfo.AccBasicInfo getDefaultAccount() {
		if (myUserInfo != null && myUserInfo.getAccBasicInfo() != null) {
			for (Response.UserInfo.AccBasicInfo acc : myUserInfo.getAccBasicInfo()) {
				// The first account marked as default is returned. With no default, or no user
				// info, the result is null.
				if (acc.isMyDefault()) {
					return acc;
				}
			}
		}
		return null;
	}

	/** No card is waiting for validation. */
	public boolean isAllCardsValid() {
		if (myUserInfo != null && myUserInfo.getAccBasicInfo() != null) {
			for (Response.UserInfo.AccBasicInfo acc : myUserInfo.getAccBasicInfo()) {
				// Any status other than ACC_STATUS_VALIDADO, in any case, including null, makes
				// the result false. No user info, or no accounts, gives true.
				if (!Response.ACC_STATUS_VALIDADO.equalsIgnoreCase(acc.getStatus())) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean isRegistered() {
		return getPreferences().getBoolean("PREFERENCE_ALREADY_REGISTERED", false);
	}

	/** Counts a failed login for aEmail, starting again when the email changes. */
	public synchronized int incResetLoginErrors(String aEmail) {
		// Email A, then A again, then B gives 1, 2, 1. A null email always starts again at 1.
		if (aEmail == null || !aEmail.equalsIgnoreCase(myLoginErrorsEmail)) {
			myLoginErrorsEmail = aEmail;
			myLoginErrors = 0;
		}
		return ++myLoginErrors;
	}

	public synchronized void resetLoginErrors(String aEmail) {
		// Sets the counter to 0 and binds it to aEmail, so the next failure for the same email
		// counts 1.
		myLoginErrorsEmail = aEmail;
		myLoginErrors = 0;
	}

	public void updateLastPasswordWritten() {
		myLastPasswordWritten = System.currentTimeMillis();
	}

	public boolean isPasswordNeed() {
		// True before the first updateLastPasswordWritten, and again after onUserInteraction
		// detects a long pause.
		return myLastPasswordWritten == 0;
	}

	public String getPushToken() {
		return myPushToken;
	}

	public void setPushToken(String aPushToken) {
		myPushToken = aPushToken;
	}

	public static boolean getSharedPreferencePushEnabled(Context aContext) {
		// Push stays enabled until the user turns it off, because the default is true.
		return PreferenceManager.getDefaultSharedPreferences(aContext).getBoolean("PREFERENCE_PUSH_ENABLED", true);
	}

	public boolean getSharedPreferencePushEnabled() {
		return getSharedPreferencePushEnabled(myContext);
	}

	public void setSharedPreferencePushEnabled(boolean aEnabled) {
		getPreferences().edit().putBoolean("PREFERENCE_PUSH_ENABLED", aEnabled).commit();
	}

	/** Campaign id of the last push that brought one (written by GCMIntentService). */
	public String getSharedPreferenceIdCampign() {
		return getPreferences().getString("PREFERENCE_PUSH_CAMAPIGN", null);
	}

	/** The "card is mandatory at registration" side of the A/B test; no test runs, so the card stays optional. */
	public boolean isExigirTarjetaEnRegistro() {
		return false;
	}

	public boolean isEuroToFriendSent() {
		return myEuroToFriendSent;
	}

	public void setEuroToFriendSent(boolean aSent) {
		myEuroToFriendSent = aSent;
	}

	/** The notifications list was read: the unread counter of the user info goes with it. */
	public void setNotificationCount(int aCount) {
		if (myUserInfo != null) {
			// Changes the stored user info in place. The next user-info reply replaces the value
			// again.
			myUserInfo.setNonReviewedNotifications(aCount);
		}
	}

	/** A push arrived for the logged-in user: balance and counters are fetched again. */
	public void pushNotification() {
		// The refresh goes through PETICION_USER_INFO, so balance, counters and blocked flags
		// update together.
		sendGetUserInfo();
	}

	/////////////////////////////////////////// Operación en curso

	public CURRENT_OPERATION getCurrentOperation() {
		return myCurrentOperation;
	}

	public void setCurrentOperation(CURRENT_OPERATION aOperation) {
		myCurrentOperation = aOperation;
	}

	public double getCurrentQuantity() {
		return myCurrentQuantity;
	}

	public void setCurrentQuantity(double aQuantity) {
		myCurrentQuantity = aQuantity;
	}

	public String getMessageOperation() {
		return myMessageOperation;
	}

	public void setMessageOperation(String aMessage) {
		myMessageOperation = aMessage;
	}

	public List<Person> getListPersonsOperation() {
		// Returns the live list, not a copy, so a caller that changes it changes the operation
		// itself.
		return myListPersonsOperation;
	}

	public void setListPersonsOperation(List<Person> aList) {
		myListPersonsOperation = aList;
	}

	public Response getResponse() {
		return myResponse;
	}

	public void setResponse(Response aResponse) {
		myResponse = aResponse;
	}

	public int getEachRequestId() {
		return myEachRequestId;
	}

	public void setEachRequestId(int aId) {
		myEachRequestId = aId;
	}

	public String getMessageResponse() {
		return myMessageResponse;
	}

	public void setMessageResponse(String aMessage) {
		myMessageResponse = aMessage;
	}

	public Person getDetailContact() {
		return myDetailContact;
	}

	public void setDetailContact(Person aPerson) {
		myDetailContact = aPerson;
	}

	public Person getContactSelected() {
		return myContactSelected;
	}

	public void setContactSelected(Person aPerson) {
		myContactSelected = aPerson;
	}

	public Handler getHandlerMainActivity() {
		return myHandlerMainActivity;
	}

	public void setHandlerMainActivity(Handler aHandler) {
		myHandlerMainActivity = aHandler;
	}

	/** Nothing reads it back. */
	public void setFragmentContactos(FragmentContactos aFragment) {
	}

	/////////////////////////////////////////// Agenda

	/** Reads the phone's contacts in the background (every caller asks so), then tells the agenda listeners. */
	public void getContactsFromAgenda(boolean aBackground) {
		// The whole Runnable runs on a new thread. Only the assignment of the list and the
		// listener calls move to the main thread.
		Runnable carga = new Runnable() {
			public void run() {
				// readAgenda queries the contacts provider, which can be slow, so it runs off the
				// main thread.
				final List<Person> agenda = readAgenda();
				runOnUiThread(new Runnable() {
					public void run() {
						// Assigned on the main thread in one step, so listeners and the reply
						// handler never see a half-built list.
						myAgendaList = agenda;
						for (ILocalAgendaListener listener : myAgendaListeners) {
							listener.loaded();
						}
					}
				});
			}
		};
		new Thread(carga).start();
	}

	/**
	 * One Person per contact with its numbers and emails. Persons already known by their contact id
	 * are reused, so selections and in-app ids survive a reload.
	 */
	private List<Person> readAgenda() {
		// Keyed by contact id so that readAgenda can return the same Person objects. Selections
		// and in-app ids set on them stay.
		Map<Integer, Person> anteriores = new HashMap<Integer, Person>();
		if (myAgendaList != null) {
			for (Person p : myAgendaList) {
				anteriores.put(p.getIdAgenda(), p);
			}
		}
		// The first query fills these maps. Empty phone and email lists are created here, so
		// readContactData only fills contacts found by that query.
		Map<Integer, String[]> contactos = new HashMap<Integer, String[]>();
		Map<Integer, List<String>> telefonos = new HashMap<Integer, List<String>>();
		Map<Integer, List<String>> emails = new HashMap<Integer, List<String>>();
		ContentResolver cr = myContext.getContentResolver();
		try {
			Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
					ContactsContract.Contacts.PHOTO_URI }, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					// The column indexes follow the projection: 0 id, 1 name, 2 thumbnail URI, 3
					// photo URI.
					contactos.put(c.getInt(0), new String[] { c.getString(1), c.getString(2), c.getString(3) });
					telefonos.put(c.getInt(0), new ArrayList<String>());
					emails.put(c.getInt(0), new ArrayList<String>());
				}
				c.close();
			}
			readContactData(cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, telefonos);
			readContactData(cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS, emails);
		} catch (Exception ex) {
			// An error is logged, and the contacts read before it are still returned.
			LogMgr.getInstance().error("Error reading the address book", ex);
		}
		List<Person> retorno = new ArrayList<Person>();
		for (Map.Entry<Integer, String[]> contacto : contactos.entrySet()) {
			// A reused Person gets all its address-book fields set again, while its in-app id and
			// selection stay.
			Person p = anteriores.containsKey(contacto.getKey()) ? anteriores.get(contacto.getKey()) : new Person();
			p.setType(Person.TYPE.AGENDA);
			p.setIdAgenda(contacto.getKey());
			p.setName(contacto.getValue()[0]);
			p.setUriPhotoSmall(contacto.getValue()[1]);
			p.setUriPhotoBig(contacto.getValue()[2]);
			// New lists, never the ones the screens may be reading
			p.setListPhoneNumber(telefonos.get(contacto.getKey()));
			p.setEmail(emails.get(contacto.getKey()));
			retorno.add(p);
		}
		// Sorted by Person's natural order, as the in-app, Facebook and Twitter lists are.
		Collections.sort(retorno);
		return retorno;
	}

	/** Adds column aColumn of each row of aUri (phones or emails) to its contact's list. */
	private static void readContactData(ContentResolver aResolver, Uri aUri, String aColumn, Map<Integer, List<String>> aDatos) {
		Cursor c = aResolver.query(aUri, new String[] { ContactsContract.Data.CONTACT_ID, aColumn }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				List<String> lista = aDatos.get(c.getInt(0));
				// Rows of contacts the first query did not return are dropped. Blank and repeated
				// values are skipped, so a number saved twice appears once.
				if (lista != null && filledString(c.getString(1)) && !lista.contains(c.getString(1))) {
					lista.add(c.getString(1));
				}
			}
			c.close();
		}
	}

	public List<Person> getAgendaList() {
		return myAgendaList;
	}

	public List<Person> getAgendaListFiltered() {
		return myAgendaListFiltered;
	}

	public void setAgendaListFiltered(List<Person> aList) {
		myAgendaListFiltered = aList;
	}

	public void refrescarAgenda() {
		// Same as getContactsFromAgenda. The listeners hear loaded again when the new list is in
		// place.
		getContactsFromAgenda(true);
	}

	/** A listener added once the address book is loaded is told at once. */
	public void addAgendaListener(final ILocalAgendaListener aListener) {
		// Registering the same listener twice has no effect.
		if (!myAgendaListeners.contains(aListener)) {
			myAgendaListeners.add(aListener);
			if (myAgendaList != null) {
				// Posted rather than called, so the caller finishes registering before loaded runs
				// on the main thread.
				myMainHandler.post(new Runnable() {
					public void run() {
						aListener.loaded();
					}
				});
			}
		}
	}

	public void removeAgendaListener(ILocalAgendaListener aListener) {
		myAgendaListeners.remove(aListener);
	}

	/////////////////////////////////////////// Usuarios yaap

	public List<Person> getYaapListUsers() {
		// Returns the live list, which processYaapUsersFromLocalList adds to and sorts in place.
		return myYaapListUsers;
	}

	public List<Person> getYaapListFiltered() {
		return myYaapListFiltered;
	}

	public void setYaapListFiltered(List<Person> aList) {
		myYaapListFiltered = aList;
	}

	/** The in-app user of the list with that id, or null. */
	public Person getYaapUser(String aIdYaap) {
		return findYaap(myYaapListUsers, aIdYaap);
	}

	/** Like getYaapUser, also looking in the address book and the Facebook and Twitter lists. */
	public Person findYaapUser(String aIdYaap) {
		// Searches in this order: in-app users, address book, Facebook, Twitter. The first list
		// holding the id wins, and null lists are skipped.
		Person retorno = getYaapUser(aIdYaap);
		if (retorno == null) {
			retorno = findYaap(myAgendaList, aIdYaap);
		}
		if (retorno == null) {
			retorno = findYaap(myFacebookListProcessed, aIdYaap);
		}
		if (retorno == null) {
			retorno = findYaap(myTwitterListProcessed, aIdYaap);
		}
		return retorno;
	}

	private static Person findYaap(List<Person> aList, String aIdYaap) {
		if (aList != null && filledString(aIdYaap)) {
			for (Person p : aList) {
				if (aIdYaap.equals(p.getIdYaap())) {
					return p;
				}
			}
		}
		return null;
	}

	/** Person with that Facebook (or Twitter) id in aList. */
	private static Person findSocial(List<Person> aList, String aIdFB, String aIdTW) {
		if (aList != null) {
			for (Person p : aList) {
				// A match on either id is enough. Passing null for one id turns that side off, as
				// the Facebook and Twitter lookups do.
				if ((aIdFB != null && aIdFB.equals(p.getIdSocialFB())) || (aIdTW != null && aIdTW.equals(p.getIdSocialTW()))) {
					return p;
				}
			}
		}
		return null;
	}

	/**
	 * Reply of getYaapUserFromLocalList: the contacts that are users of the app. The address book
	 * Person (by localId) becomes the in-app user; then their photos are fetched.
	 */
	public void processYaapUsersFromLocalList(Response aResponse) {
		if (aResponse == null || aResponse.getFriends() == null) {
			return;
		}
		final List<Person> personas = new ArrayList<Person>();
		final List<Response.ContactInfo> infos = new ArrayList<Response.ContactInfo>();
		for (Response.Friend friend : aResponse.getFriends()) {
			Response.ContactInfo ci = friend.getContactInfo();
			// The server's in-app id is preferred. Without it, the contact code of the contact
			// info stands as the id.
			String id = filledString(friend.getUserIdYaap()) ? friend.getUserIdYaap() : (ci != null ? ci.getContactCode() : null);
			// Friends with neither kind of id are skipped entirely.
			if (!filledString(id)) {
				continue;
			}
			Person agenda = null;
			if (myAgendaList != null) {
				for (Person p : myAgendaList) {
					// The address-book Person is found by the local id the server sends back. The
					// loop does not stop, so if two contacts share that id the last one wins.
					if (p.getIdAgenda() == friend.getLocalId()) {
						agenda = p;
					}
				}
			}
			// A user already in the list keeps its object. Only users not yet known are added
			// below.
			Person p = getYaapUser(id);
			boolean nuevo = p == null;
			if (nuevo) {
				// A matched address-book Person becomes the in-app user itself, so both lists hold
				// the same object.
				p = agenda;
				if (p == null) {
					p = new Person();
					// A user who is not in the address book gets type VOID and is named from the
					// contact detail, with its phone if one is given.
					p.setType(Person.TYPE.VOID);
					if (ci != null) {
						p.setName(ci.getContactDetail());
						if (filledString(ci.getPhoneNumber())) {
							p.addPhoneNumber(ci.getPhoneNumber());
						}
					}
				}
				myYaapListUsers.add(p);
			}
			// The id is set on both the in-app Person and the matched contact, which can be two
			// different objects when the user was already known.
			p.setIdYaap(id);
			if (agenda != null) {
				agenda.setIdYaap(id);
			}
			p.setBlocked(isBlockedId(id));
			if (nuevo) {
				// Only users added in this reply are announced. Known users are updated silently.
				for (IYaapListener listener : myYaapListeners) {
					listener.onYaapNewPersonAdded(p);
				}
			}
			// Only entries with contact info get their photo date set and enter the download loop,
			// because the photo URLs come from it.
			if (ci != null) {
				p.setImageUpdateDate(ci.getImageUpdateDate());
				personas.add(p);
				infos.add(ci);
			}
		}
		// Sorted once, after every addition, so listeners told of new persons may see them before
		// the final order.
		Collections.sort(myYaapListUsers);
		// One thread downloads every photo in turn. personas and infos were filled together, so
		// the same index pairs a Person with its contact info.
		new Thread() {
			public void run() {
				for (int i = 0; i < personas.size(); i++) {
					final Person p = personas.get(i);
					Response.ContactInfo ci = infos.get(i);
					// The small photo is read from its file by Person; the big one must be in memory
					final Drawable small = isPhotoCurrent(getPhotoPathYaapSmall(p.getIdYaap()), ci) ? null : downloadPhoto(ci.getUrlImageLD());
					final boolean bigActual = isPhotoCurrent(getPhotoPathYaapBig(p.getIdYaap()), ci);
					// A current big file is loaded from disk and passed with false, and a
					// downloaded one with true. The second argument is true only for photos
					// fetched now.
					final Drawable big = bigActual ? Drawable.createFromPath(getPhotoPathYaapBig(p.getIdYaap())) : downloadPhoto(ci.getUrlImage());
					// Nothing is posted when there is neither a new small photo nor a big one. For
					// example, a current small file and no big photo on the server posts nothing.
					if (small != null || big != null) {
						myMainHandler.post(new Runnable() {
							public void run() {
								if (small != null) {
									p.setImageYaapUploadedSmall(small, true);
								}
								if (big != null) {
									p.setImageYaapUploadedBig(big, !bigActual);
								}
								for (IYaapListener listener : myYaapListeners) {
									listener.onYaapPhotoDownloaded();
								}
							}
						});
					}
				}
			}
		}.start();
	}

	/** The cached photo file exists and is not older than the server's photo. */
	private static boolean isPhotoCurrent(String aPath, Response.ContactInfo aInfo) {
		File f = new File(aPath);
		// A file changed at 10:00 with a server date of 09:00 is current, while a server date of
		// 11:00 means downloading again. Without a server date, any existing file counts as
		// current.
		return f.exists() && (aInfo.getImageUpdateDate() == null || f.lastModified() >= aInfo.getImageUpdateDate().getTime());
	}

	/** A photo of the app's server (sent with the user's credentials); null if there is none. */
	private Drawable downloadPhoto(String aUrl) {
		// A blank URL makes no request. Bytes that are null or cannot be decoded also give null.
		return filledString(aUrl) ? toDrawable(getCommMgr().getURLResource(aUrl)) : null;
	}

	private Drawable toDrawable(byte[] aBytes) {
		Bitmap bm = aBytes == null ? null : BitmapFactory.decodeByteArray(aBytes, 0, aBytes.length);
		// Uses the app's resources, so the drawable is scaled for the screen density.
		return bm == null ? null : new BitmapDrawable(myContext.getResources(), bm);
	}

	private void downloadFoundationPhotos(final Response.FoundationInfoData[] aFoundations) {
		new Thread() {
			public void run() {
				for (Response.FoundationInfoData f : aFoundations) {
					// Each foundation is set in turn from this background thread. A foundation
					// without a URL, or whose download fails, gets null.
					f.setFoto(downloadPhoto(f.getUrlImage()));
				}
			}
		}.start();
	}

	public void addYaapListener(IYaapListener aListener) {
		// Registering the same listener twice has no effect.
		if (!myYaapListeners.contains(aListener)) {
			myYaapListeners.add(aListener);
		}
	}

	public void removeYaapListener(IYaapListener aListener) {
		myYaapListeners.remove(aListener);
	}

	/** Contact (address book first, then in-app users) with that number, area code and spaces aside. */
	public Person getPersonFromPhone(String aPhone) {
		// Normalized once. A null or blank number finds nothing.
		String buscado = removeAreaCodeAndSpaces(aPhone);
		if (filledString(buscado)) {
			List<List<Person>> listas = new ArrayList<List<Person>>();
			listas.add(myAgendaList);
			listas.add(myYaapListUsers);
			for (List<Person> lista : listas) {
				if (lista != null) {
					for (Person p : lista) {
						for (String phone : p.getListPhoneNumber()) {
							// Both sides are normalized, so "0034 600 123 456" matches a contact
							// saved as "600-123-456". The address book is searched first, so its
							// Person wins.
							if (buscado.equals(removeAreaCodeAndSpaces(phone))) {
								return p;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/** The known Person behind a notification's counterpart, by its contact type; null if unknown. */
	public Person getPersonFromContactInfo(Response.ContactInfo aContactInfo) {
		Person retorno = null;
		if (aContactInfo != null && aContactInfo.getContactType() != null) {
			String code = aContactInfo.getContactCode();
			String type = aContactInfo.getContactType();
			// Contact types are compared ignoring case. An unknown type gives null.
			if (type.equalsIgnoreCase(Response.CONTACT_TYPE_YAAP)) {
				retorno = findYaapUser(code);
			} else if (type.equalsIgnoreCase(Response.CONTACT_TYPE_PHONE)) {
				retorno = getPersonFromPhone(aContactInfo.getPhoneNumber());
			} else if (type.equalsIgnoreCase(Response.CONTACT_TYPE_EMAIL) && code != null && myAgendaList != null) {
				for (Person p : myAgendaList) {
					for (String email : p.getListEmail()) {
						// The retorno test keeps the first contact whose email matches, ignoring
						// case.
						if (retorno == null && code.equalsIgnoreCase(email)) {
							retorno = p;
						}
					}
				}
			} else if (type.equalsIgnoreCase(Response.CONTACT_TYPE_FACEBOOK)) {
				retorno = findSocial(myFacebookListProcessed, code, null);
			} else if (type.equalsIgnoreCase(Response.CONTACT_TYPE_TWITTER)) {
				retorno = findSocial(myTwitterListProcessed, null, code);
			}
		}
		return retorno;
	}

	/////////////////////////////////////////// Filtros

	public String getContactsFilter() {
		return myContactsFilter;
	}

	public void setContactsFilter(String aFilter) {
		myContactsFilter = aFilter;
	}

	public boolean isContactFilterActive() {
		return filledString(myContactsFilter);
	}

	/** The persons whose name contains aText, ignoring case and accents, in their order. */
	public List<Person> filter(List<Person> aList, String aText) {
		List<Person> retorno = new ArrayList<Person>();
		if (aList != null) {
			// An empty or null filter normalizes to "", which every name contains, so the whole
			// list is returned in the same order.
			String buscado = normalize(aText);
			for (Person p : aList) {
				// Names built by getNameFromPerson fall back to email or phone, so contacts
				// without a name can still match by those.
				if (normalize(getNameFromPerson(p)).contains(buscado)) {
					retorno.add(p);
				}
			}
		}
		return retorno;
	}

	private static String normalize(String aText) {
		// Trimmed and lowercased, then split by NFD so that accents become separate marks, which
		// \p{M} removes. "  Álvaro" becomes "alvaro".
		String retorno = aText == null ? "" : aText.trim().toLowerCase(Locale.getDefault());
		return Normalizer.normalize(retorno, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public int getNumberContactsNoYaap(List<Person> aList) {
		int retorno = 0;
		if (aList != null) {
			for (Person p : aList) {
				// Counts the persons that are not users of the app. A null list counts 0.
				if (!p.isYaap()) {
					retorno++;
				}
			}
		}
		return retorno;
	}

	public boolean isContactsFoundationUP() {
		return myContactsFoundationUP;
	}

	public void setContactsFoundationUP(boolean aUp) {
		myContactsFoundationUP = aUp;
	}

	/////////////////////////////////////////// Facebook

	/**
	 * Opens the Facebook session (with the login UI when asked for, or when no token is stored),
	 * reads the user and keeps its id and token in getMe() and the preferences. aListener hears
	 * about the user or the failure. For a logged-in user the network is then linked on the server
	 * and the friends list is built for the Facebook listeners.
	 */
	public void getFBInfo(Activity aActivity, Bundle aSavedInstanceState, final IFBListener aListener, boolean aAllowLoginUI) {
		Session session = Session.getActiveSession();
		// With a session already open, only the user is read again and no login is attempted.
		if (session != null && session.isOpened()) {
			requestFBMe(session, aListener);
		} else {
			// The login UI is allowed when the caller asks for it or no token is stored. With a
			// stored token and no request, the SDK tries to open the session without showing
			// anything.
			Session.openActiveSession(aActivity, aAllowLoginUI || !isFBTokenOnDisk(), new Session.StatusCallback() {
				public void call(Session aSession, SessionState aState, Exception aException) {
					if (aState.isOpened()) {
						requestFBMe(aSession, aListener);
					} else if (aState.isClosed() && aException != null) {
						myFbSDKConnected = false;
						if (aListener != null) {
							// A cancelled login is reported apart from other errors, so screens
							// can treat it as a choice of the user.
							if (aException instanceof FacebookOperationCanceledException) {
								aListener.onFBUserCancelledLogin(aException);
							} else {
								aListener.onFBFacebookException(aException);
							}
						}
					}
				}
			});
		}
	}

	private void requestFBMe(final Session aSession, final IFBListener aListener) {
		Request.newMeRequest(aSession, new Request.GraphUserCallback() {
			public void onCompleted(GraphUser aUser, com.facebook.Response aResponse) {
				if (aUser == null) {
					if (aListener != null) {
						// The error text comes from the Graph response when there is one.
						// Otherwise the exception carries a null message.
						aListener.onFBFacebookException(new FacebookException(aResponse.getError() != null ? aResponse.getError().getErrorMessage() : null));
					}
					return;
				}
				myFBUser = aUser;
				myFbSDKConnected = true;
				getMe().setIdSocialFB(aUser.getId());
				getMe().setTokenSocial(aSession.getAccessToken());
				// The id and token are stored before the listener is told, so onFBUserInfo can
				// read getFBUser, getMe() and the preferences.
				getPreferences().edit().putString(getPreferenceFBId(), aUser.getId()).putString(getPreferenceFBToken(), aSession.getAccessToken()).commit();
				if (aListener != null) {
					aListener.onFBUserInfo();
				}
				// Without user info, the session and user are kept but nothing is sent to the
				// server.
				if (myUserInfo != null) {
					// A network already linked loads the friends at once. Otherwise it is linked
					// first, and the PETICION_ADD_SN_FB reply loads the friends.
					if (myUserInfo.isSnRegistered("FACEBOOK")) {
						loadFacebookFriends();
					} else {
						getCommMgr().addSnUser(aUser.getId(), aUser.getName(), null, null, "FACEBOOK", aSession.getAccessToken(), "Red Facebook", myHandler, PETICION_ADD_SN_FB, null, null);
					}
				}
			}
		}).executeAsync();
	}

	/** Friends from Facebook, then the server tells which of them use the app. */
	private void loadFacebookFriends() {
		Session session = Session.getActiveSession();
		// Without an active session, no friends request is made and the Facebook listeners hear
		// nothing.
		if (session == null) {
			return;
		}
		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			public void onCompleted(List<GraphUser> aUsers, com.facebook.Response aResponse) {
				// A failed request keeps the previous raw list. The server list is asked for
				// either way, so processSnFriendListFB always runs.
				if (aUsers != null) {
					setFacebookList(aUsers);
				}
				getCommMgr().getSnFriendList("FACEBOOK", myHandler, PETICION_SN_FRIENDS_FB, null, null);
			}
		}).executeAsync();
	}

	public GraphUser getFBUser() {
		return myFBUser;
	}

	public boolean isFBTokenOnDisk() {
		return filledString(getPreferences().getString(getPreferenceFBToken(), null));
	}

	public boolean isFbSDKConnected() {
		return myFbSDKConnected;
	}

	public void setFbSDKConnected(boolean aConnected) {
		myFbSDKConnected = aConnected;
	}

	public boolean isFBActivatingFromConfiguration() {
		return myFBActivatingFromConfiguration;
	}

	public void setisFBActivatingFromConfiguration(boolean aActivating) {
		myFBActivatingFromConfiguration = aActivating;
	}

	public List<Person> getFacebookListProcessed() {
		return myFacebookListProcessed;
	}

	public void setFacebookListProcessed(List<Person> aList) {
		myFacebookListProcessed = aList;
	}

	/** The friends as Facebook gives them; processSnFriendListFB builds the Persons from them. */
	public void setFacebookList(List<GraphUser> aList) {
		myFacebookList = aList;
	}

	public List<Person> getFBListFiltered() {
		return myFBListFiltered;
	}

	public void setFBListFiltered(List<Person> aList) {
		myFBListFiltered = aList;
	}

	/**
	 * Builds the Facebook list: the Facebook friends plus the server's list, which also carries
	 * the in-app id of the friends who use the app. Known Persons are reused.
	 */
	public void processSnFriendListFB(Response.Friend[] aFriends) {
		// An existing list is updated in place, so its Persons keep their identity and screens
		// holding it see the additions.
		List<Person> lista = myFacebookListProcessed != null ? myFacebookListProcessed : new ArrayList<Person>();
		if (myFacebookList != null) {
			for (GraphUser user : myFacebookList) {
				// Facebook friends are added first, with their names. Server entries with the same
				// id reuse those Persons, so the Facebook name wins.
				getFBPerson(lista, user.getId(), user.getName());
			}
		}
		if (aFriends != null) {
			for (Response.Friend friend : aFriends) {
				Response.ContactInfo ci = friend.getContactInfo();
				if (ci != null && filledString(ci.getContactCode())) {
					Person p = getFBPerson(lista, ci.getContactCode(), ci.getContactDetail());
					// The in-app id is set only when the server sends one. An id set earlier stays
					// otherwise.
					if (filledString(friend.getUserIdYaap())) {
						p.setIdYaap(friend.getUserIdYaap());
						p.setBlocked(isBlockedId(p.getIdYaap()));
					}
				}
			}
		}
		Collections.sort(lista);
		myFacebookListProcessed = lista;
		for (IFBListener listener : myFBListeners) {
			listener.onFBListDownloaded();
		}
	}

	private static Person getFBPerson(List<Person> aList, String aId, String aName) {
		// A Person is created only for an id not yet in the list, so calling this twice with the
		// same id adds it once.
		Person p = findSocial(aList, aId, null);
		if (p == null) {
			p = new Person();
			p.setType(Person.TYPE.FACEBOOK);
			p.setIdSocialFB(aId);
			p.setName(aName);
			aList.add(p);
		}
		return p;
	}

	public void addFBListener(IFBListener aListener) {
		if (!myFBListeners.contains(aListener)) {
			myFBListeners.add(aListener);
		}
	}

	public void removeFBListener(IFBListener aListener) {
		myFBListeners.remove(aListener);
	}

	public String getPreferenceFBGetInfoStarted() {
		return "PREFERENCE_FB_GET_INFO_STARTED";
	}

	public String getPreferenceFBId() {
		return "PREFERENCE_FB_ID";
	}

	public String getPreferenceFBRegistered() {
		return "PREFERENCE_FB_REGISTERED";
	}

	public String getPreferenceFBToken() {
		return "PREFERENCE_FB_TOKEN";
	}

	public Object getMonitorImagesFB() {
		return myMonitorImagesFB;
	}

	public String getPhotoPathMeFB() {
		// The fb_ prefix is what userChanged looks for when it deletes cached photos.
		return myContext.getFilesDir().getAbsolutePath() + "/fb_me.jpg";
	}

	/////////////////////////////////////////// Twitter

	public TW_STATE getTWState() {
		return myTWState;
	}

	/**
	 * Downloads the Twitter friends with the stored keys; the server then tells which of them use
	 * the app. Listeners hear of every person, the photos and the end (or the error).
	 */
	public void refreshTWList() {
		// Without all three keys, nothing happens and the state stays as it was.
		if (!isTWTokenOnDisk()) {
			return;
		}
		// The preferences are read through this reference on the background thread.
		final SharedPreferences sp = getPreferences();
		myTWState = TW_STATE.DOWNLOADING_TW_LIST;
		myCountTWLoaded = 0;
		// A new empty list is set before the download starts, so it agrees with the screens
		// cleared by onTWClearList.
		myTwitterListProcessed = new ArrayList<Person>();
		for (ITWListener listener : myTWListeners) {
			listener.onTWClearList();
		}
		new Thread() {
			public void run() {
				try {
					// The friends request is a network call, so it runs here and not on the main
					// thread.
					final List<Twitter.Friend> friends = Twitter.friends(sp.getString(getPreferenceTWToken(), null),
							sp.getString(getPreferenceTWSecret(), null), sp.getString(getPreferenceTWUserId(), null));
					myMainHandler.post(new Runnable() {
						public void run() {
							// Adding the friends runs on the main thread, like every other change
							// to the Twitter list.
							addTwitterFriends(friends);
						}
					});
				} catch (final Exception ex) {
					myMainHandler.post(new Runnable() {
						public void run() {
							LogMgr.getInstance().warn("Twitter: " + ex.getMessage());
							// Marks Twitter as blocked and ends the download. Listeners hear
							// onTWError and never onTWListDownloaded.
							myTwitterBlocked = true;
							myTWState = TW_STATE.NONE;
							for (ITWListener listener : myTWListeners) {
								listener.onTWError();
							}
						}
					});
				}
			}
		}.start();
	}

	private void addTwitterFriends(List<Twitter.Friend> aFriends) {
		myTwitterBlocked = false;
		// userChanged or a refused sync may have nulled the list while the download ran, so it is
		// created again.
		if (myTwitterListProcessed == null) {
			myTwitterListProcessed = new ArrayList<Person>();
		}
		List<String> ids = new ArrayList<String>();
		final List<Person> conFoto = new ArrayList<Person>();
		for (Twitter.Friend friend : aFriends) {
			// Every id is sent to the server, including friends already in the list, so their
			// in-app ids are refreshed too.
			ids.add(friend.id);
			// Friends already present are skipped, so each Twitter id appears in the list only
			// once.
			if (findSocial(myTwitterListProcessed, null, friend.id) == null) {
				Person p = new Person();
				p.setType(Person.TYPE.TWITTER);
				p.setIdSocialTW(friend.id);
				p.setName(friend.name);
				if (filledString(friend.imageUrl)) {
					p.setURLImageNormal(friend.imageUrl);
					// The small image comes from the normal one by name, for example
					// ".../abc_normal.jpg" becomes ".../abc_mini.jpg".
					p.setURLImageMini(friend.imageUrl.replace("_normal", "_mini"));
					conFoto.add(p);
				}
				myTwitterListProcessed.add(p);
				myCountTWLoaded++;
				for (ITWListener listener : myTWListeners) {
					listener.onTWNewPersonAdded(p);
				}
			}
		}
		Collections.sort(myTwitterListProcessed);
		// The state stays DOWNLOADING_TW_LIST until the PETICION_TW_USERS reply sets it to NONE.
		getCommMgr().getYaapUserFromTwitterList(ids, myHandler, PETICION_TW_USERS, null, null);
		if (conFoto.size() > 0) {
			// One thread fetches the photos in turn, straight from their public URLs. A failed
			// photo is skipped, and onTWPhotosDownloaded is sent at the end anyway.
			new Thread() {
				public void run() {
					for (final Person p : conFoto) {
						try {
							InputStream is = new URL(p.getURLImageMini()).openStream();
							final Drawable foto = Drawable.createFromStream(is, null);
							is.close();
							myMainHandler.post(new Runnable() {
								public void run() {
									p.setImageSmall(foto);
									for (ITWListener listener : myTWListeners) {
										listener.onTWOnePhotoDownloaded();
									}
								}
							});
						} catch (Exception ex) {
							// sin foto
						}
					}
					myMainHandler.post(new Runnable() {
						public void run() {
							for (ITWListener listener : myTWListeners) {
								listener.onTWPhotosDownloaded();
							}
						}
					});
				}
			}.start();
		}
	}

	public List<Person> getTwitterListProcessed() {
		return myTwitterListProcessed;
	}

	public void setTwitterListProcessed(List<Person> aList) {
		myTwitterListProcessed = aList;
	}

	public List<Person> getTWListFiltered() {
		return myTWListFiltered;
	}

	public void setTWListFiltered(List<Person> aList) {
		myTWListFiltered = aList;
	}

	public boolean isTWTokenOnDisk() {
		SharedPreferences sp = getPreferences();
		// All three values must be non-blank. With fewer, the app treats Twitter as not set up.
		return filledString(sp.getString(getPreferenceTWToken(), null)) && filledString(sp.getString(getPreferenceTWSecret(), null))
				&& filledString(sp.getString(getPreferenceTWUserId(), null));
	}

	/** The last download was refused by Twitter. */
	public boolean isTwitterBlocked() {
		return myTwitterBlocked;
	}

	public boolean isTwitterLoadAllContacts() {
		return myTwitterLoadAllContacts;
	}

	public void setTwitterLoadAllContacts(boolean aLoadAll) {
		myTwitterLoadAllContacts = aLoadAll;
	}

	public int getCountTWLoaded() {
		return myCountTWLoaded;
	}

	/** Si existe un registro de twitter local, comprobar que exista un token remoto; then the list is loaded. */
	public void checkTwitterSyncLocalAndRemote() {
		// Runs only with keys on the device and a logged-in user, because the server link needs
		// both.
		if (!isTWTokenOnDisk() || myUserInfo == null) {
			return;
		}
		SharedPreferences sp = getPreferences();
		String token = sp.getString(getPreferenceTWToken(), null);
		Response.UserInfo.NetworkInfoes red = myUserInfo.getNetwork("TWITTER");
		if (red == null) {
			// The server has no Twitter network for this user, so the local one is added with the
			// stored user id and token.
			getCommMgr().addSnUser(sp.getString(getPreferenceTWUserId(), null), null, null, null, "TWITTER", token, null, myHandler, PETICION_SYNC_TW, null, null);
		} else if (!token.equals(red.getToken())) {
			getCommMgr().updateSnUser(red.getId(), token, myHandler, PETICION_SYNC_TW, null, null);
		}
		// The list is refreshed whenever keys and user info exist, without waiting for the sync
		// reply.
		refreshTWList();
	}

	public void addTWListener(ITWListener aListener) {
		if (!myTWListeners.contains(aListener)) {
			myTWListeners.add(aListener);
		}
	}

	public void removeTWListener(ITWListener aListener) {
		myTWListeners.remove(aListener);
	}

	public String getPreferenceTWToken() {
		return "PREFERENCE_TW_TOKEN";
	}

	public String getPreferenceTWSecret() {
		return "PREFERENCE_TW_SECRET";
	}

	public String getPreferenceTWUserId() {
		return "PREFERENCE_TW_USER_ID";
	}

	/////////////////////////////////////////// Fotos

	public String getPhotoPathMeYaap() {
		return getPhotoPathYaapBig(getMe().getIdYaap());
	}

	public String getPhotoPathYaapSmall(String aIdYaap) {
		// For the id 42 this gives ".../files/yaap_42_small.jpg". The yaap_ prefix is what
		// userChanged deletes.
		return myContext.getFilesDir().getAbsolutePath() + "/yaap_" + aIdYaap + "_small.jpg";
	}

	public String getPhotoPathYaapBig(String aIdYaap) {
		return myContext.getFilesDir().getAbsolutePath() + "/yaap_" + aIdYaap + "_big.jpg";
	}

	/**
	 * Makes the user's own photo available in the background: the cached file, else the profile's
	 * photo on the server, else the Facebook one saved at registration (set with setImageBig, which
	 * uploads it). MainActivity then gets WHAT_USER_IMAGE_CHANGED.
	 */
	public void checkUserImageIsReady() {
		final Person me = getMe();
		// A photo already in memory needs no thread.
		if (me.getImageBig() != null) {
			return;
		}
		// The URL is read here, on the calling thread, before the user info can change.
		final String url = myUserInfo != null ? myUserInfo.getURLImageHD() : null;
		new Thread() {
			public void run() {
				Drawable foto = null;
				boolean descargada = false;
				boolean facebook = false;
				// The cached file is used only when the user has an id. Otherwise, or when the
				// file does not exist, the photo on the server is tried.
				if (filledString(me.getIdYaap()) && new File(getPhotoPathMeYaap()).exists()) {
					foto = Drawable.createFromPath(getPhotoPathMeYaap());
				} else {
					foto = downloadPhoto(url);
					descargada = foto != null;
				}
				// The Facebook photo is the last source, used only when neither the cached file
				// nor the server gave one.
				if (foto == null && new File(getPhotoPathMeFB()).exists()) {
					foto = Drawable.createFromPath(getPhotoPathMeFB());
					facebook = foto != null;
				}
				if (foto != null) {
					final Drawable fotoFinal = foto;
					// True only for a photo downloaded now. A cached photo is passed with false.
					final boolean sobreescribir = descargada;
					final boolean deFacebook = facebook;
					myMainHandler.post(new Runnable() {
						public void run() {
							if (deFacebook) {
								// The Facebook photo goes through setImageBig and not through the
								// in-app setter.
								me.setImageBig(fotoFinal);
							} else {
								me.setImageYaapUploadedBig(fotoFinal, sobreescribir);
							}
							// Read once into a local, so a MainActivity that unregisters between
							// the check and the send is never called.
							Handler main = myHandlerMainActivity;
							if (main != null) {
								main.sendEmptyMessage(WHAT_USER_IMAGE_CHANGED);
							}
						}
					});
				}
			}
		}.start();
	}

	/////////////////////////////////////////// UI

	private void runOnUiThread(Runnable aRunnable) {
		// Runs at once on the main thread, so callers there see the work done before the call
		// returns.
		if (isUIThread()) {
			aRunnable.run();
		} else {
			myMainHandler.post(aRunnable);
		}
	}

	private static boolean isAlive(Context aContext) {
		// Only a live Activity can show a dialog. The application context, or a finishing
		// activity, gives false.
		return aContext instanceof Activity && !((Activity) aContext).isFinishing();
	}

	/** One app-wide spinner; a second call changes its text. */
	public void showProgressDialog(final String aMessage, final Context aContext) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isAlive(aContext)) {
					return;
				}
				ProgressDialog dialog = myProgressDialog;
				// Compared by identity: the same showing dialog for the same activity only changes
				// its text.
				if (dialog != null && dialog.isShowing() && myProgressContext == aContext) {
					dialog.setMessage(aMessage);
				} else {
					// Any previous spinner is dismissed first, so at most one is ever shown.
					dismissProgressDialog();
					dialog = new ProgressDialog(aContext);
					dialog.setMessage(aMessage);
					dialog.setIndeterminate(true);
					// Not cancelable by the user. Only cancelProgressDialog, or a spinner for
					// another context, removes it.
					dialog.setCancelable(false);
					dialog.show();
					myProgressDialog = dialog;
					myProgressContext = aContext;
				}
			}
		});
	}

	public void cancelProgressDialog(Context aContext) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Dismisses whichever spinner is showing, whatever context it belongs to.
				dismissProgressDialog();
			}
		});
	}

	private void dismissProgressDialog() {
		ProgressDialog dialog = myProgressDialog;
		// The fields are cleared before dismissing, so the state is empty even if dismiss throws
		// because its window is gone.
		myProgressDialog = null;
		myProgressContext = null;
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception ex) {
			// la ventana ya no existe
		}
	}

	public boolean isProgressDialogShowing() {
		ProgressDialog dialog = myProgressDialog;
		return dialog != null && dialog.isShowing();
	}

	/** CommMgr's requests end with false (its only value): the spinner goes. */
	public void setProgressIcon(boolean aShow) {
		cancelProgressDialog(null);
	}

	/** A dialog with one button, or a toast when there is no activity to show it on. */
	public void showPopup(final String aMessage, final Context aContext) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A live activity gets a dialog. Otherwise a toast on the application context
				// still shows the message.
				if (isAlive(aContext)) {
					new AlertDialog.Builder(aContext).setTitle(aContext.getString(R.string.app_name)).setMessage(aMessage)
							.setPositiveButton(aContext.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
								// The button has no action of its own and only closes the dialog.
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				} else {
					Toast.makeText(myContext, aMessage, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** The error of a reply that was not a success. */
	public void showErrorComm(Message aMsg, Context aContext) {
		// For a finishing or non-activity context, nothing is shown at all, not even a toast.
		if (!isAlive(aContext)) {
			return;
		}
		String texto;
		// The order sets the text. An HTTP 401 or an invalid user comes first, then the server's
		// message for a KO with a body, then the timeout, then the generic error.
		if (aMsg.arg2 == 401 || aMsg.what == CommMgr.WHAT_COMM_INVALID_USER) {
			texto = getString(R.string.activity_login_invalid_user);
		} else if (aMsg.what == CommMgr.WHAT_COMM_KO && aMsg.obj instanceof Response) {
			texto = ((Response) aMsg.obj).getErrorToUser();
		} else if (aMsg.what == CommMgr.WHAT_COMM_TIMEOUT) {
			texto = getString(R.string.moneyutils_timeout);
		} else {
			texto = getString(R.string.api_rest_error_comm);
		}
		// A blank server message falls back to the generic communication error.
		showPopup(filledString(texto) ? texto : getString(R.string.api_rest_error_comm), aContext);
	}

	/**
	 * Runs first in every handler. A logged-in user whose credentials the server no longer takes
	 * (401) goes back to the splash, and so to the login.
	 */
	public void processGenericHandlerMessage(Message aMsg, Handler aHandler, Context aContext) {
		// Either an explicit invalid-user reply or a KO with HTTP 401 counts as a lost session.
		boolean sesionPerdida = aMsg.what == CommMgr.WHAT_COMM_INVALID_USER || (aMsg.what == CommMgr.WHAT_COMM_KO && aMsg.arg2 == 401);
		// Only a logged-in user on an Activity is sent back to the splash. Other cases leave the
		// message to the calling handler.
		if (sesionPerdida && isValid() && aContext instanceof Activity) {
			cancelProgressDialog(aContext);
			// The toast uses the application context, so it stays on screen after the activity
			// finishes.
			Toast.makeText(myContext, getString(R.string.activity_login_invalid_user), Toast.LENGTH_LONG).show();
			launchSplash(aContext);
			((Activity) aContext).finish();
		}
	}

	/** Sends the current logs (general, server and BI) as text. */
	public void export(Activity aActivity) {
		StringBuilder texto = new StringBuilder();
		// The three files are read in this order, each after a "==== name" header line.
		for (String fichero : new String[] { LogMgr.FILE_CURRENT_LOG, LogMgr.FILE_CURRENT_LOG_SERVER, LogMgr.FILE_CURRENT_LOG_BI }) {
			texto.append("==== ").append(fichero).append('\n');
			try {
				// The files are read from the app's private storage. A file that does not exist
				// leaves only its header.
				FileInputStream in = aActivity.openFileInput(fichero);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int leido;
				while ((leido = in.read(buffer)) != -1) {
					out.write(buffer, 0, leido);
				}
				in.close();
				// Decoded as UTF-8 when appended to the text.
				texto.append(out.toString("UTF-8"));
			} catch (Exception ex) {
				// fichero inexistente
			}
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, aActivity.getString(R.string.app_name) + " " + getVersionName() + " logs");
		i.putExtra(Intent.EXTRA_TEXT, texto.toString());
		// A chooser lets the user pick the app that sends the text.
		aActivity.startActivity(Intent.createChooser(i, aActivity.getString(R.string.moneyutils_exportar_logs)));
	}

	public static int dpToPx(int aDp) {
		// With a density of 2.0, 16 dp gives 32 px. With 1.5, 15 dp gives 22.5, which rounds to
		// 23.
		return Math.round(aDp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int pxToDp(int aPx) {
		// The inverse of dpToPx, also rounded, so converting back and forth can be off by one.
		return Math.round(aPx / Resources.getSystem().getDisplayMetrics().density);
	}

	/** Size of a drawable resource, without decoding it. */
	public static BitmapFactory.Options getResourceDimensions(Resources aRes, int aResId) {
		BitmapFactory.Options retorno = new BitmapFactory.Options();
		// With inJustDecodeBounds, only outWidth and outHeight are filled, and no bitmap is
		// allocated.
		retorno.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(aRes, aResId, retorno);
		return retorno;
	}

	public static Bitmap drawableToBitmap(Drawable aDrawable) {
		// A BitmapDrawable returns its own bitmap, not a copy, so changing the result changes the
		// drawable.
		if (aDrawable instanceof BitmapDrawable && ((BitmapDrawable) aDrawable).getBitmap() != null) {
			return ((BitmapDrawable) aDrawable).getBitmap();
		}
		// Drawables without an intrinsic size report -1, so they are drawn on a 1 x 1 bitmap.
		Bitmap retorno = Bitmap.createBitmap(Math.max(1, aDrawable.getIntrinsicWidth()), Math.max(1, aDrawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(retorno);
		aDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		aDrawable.draw(canvas);
		return retorno;
	}

	/** The drawable scaled to aWidth x aHeight, as PNG. */
	public static byte[] drawableToByteArray(Drawable aDrawable, int aWidth, int aHeight) {
		// Scaled to exactly aWidth x aHeight, so the aspect ratio is not kept.
		Bitmap bm = Bitmap.createScaledBitmap(drawableToBitmap(aDrawable), aWidth, aHeight, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/////////////////////////////////////////// Validación y formato

	public static boolean filledString(String s) {
		// Null, "", and text of only spaces all give false.
		return s != null && s.trim().length() > 0;
	}

	private static DecimalFormatSymbols getSimbolos() {
		// Spanish symbols: "." groups thousands and "," separates the decimals.
		return new DecimalFormatSymbols(new Locale("es", "ES"));
	}

	/** Euros with two decimals, Spanish style: 1.234,50 € */
	public static String formatDecimalAsString(double aAmount) {
		return new DecimalFormat("#,##0.00", getSimbolos()).format(aAmount) + " €";
	}

	/** No decimals for whole amounts, else up to two: 20, 12,5 */
	public static String formatDoubleToStringButton(double aAmount) {
		return new DecimalFormat("0.##", getSimbolos()).format(aAmount);
	}

	/** Initials of the name and the next surname (or the second word): "Ana López" gives "AL". */
	public static String getInitials(Person aPerson) {
		StringBuilder retorno = new StringBuilder();
		if (aPerson != null) {
			List<String> palabras = new ArrayList<String>();
			for (String parte : new String[] { aPerson.getName(), aPerson.getMiddleName(), aPerson.getLastName() }) {
				if (filledString(parte)) {
					// Each part is split on runs of whitespace, so repeated spaces make no empty
					// words.
					for (String palabra : parte.trim().split("\\s+")) {
						palabras.add(palabra);
					}
				}
			}
			// Takes the first two words over all three fields. Name "Ana María" with middle name
			// "López" gives "AM", not "AL".
			for (int i = 0; i < palabras.size() && i < 2; i++) {
				retorno.append(palabras.get(i).charAt(0));
			}
		}
		return retorno.toString().toUpperCase(Locale.getDefault());
	}

	/** Name, middle and last name; else the first email or phone. Never null. */
	public static String getNameFromPerson(Person aPerson) {
		StringBuilder retorno = new StringBuilder();
		if (aPerson != null) {
			for (String parte : new String[] { aPerson.getName(), aPerson.getMiddleName(), aPerson.getLastName() }) {
				if (filledString(parte)) {
					// The parts are joined with single spaces, and blank parts are skipped.
					retorno.append(retorno.length() > 0 ? " " : "").append(parte.trim());
				}
			}
			// With no name at all, the first email is used, then the first phone. A person with
			// none of these gives "".
			if (retorno.length() == 0 && aPerson.getListEmail().size() > 0) {
				retorno.append(aPerson.getListEmail().get(0));
			} else if (retorno.length() == 0 && aPerson.getListPhoneNumber().size() > 0) {
				retorno.append(aPerson.getListPhoneNumber().get(0));
			}
		}
		return retorno.toString();
	}

	/** The national number: no blanks or separators and no Spanish prefix (+34, 0034, 34). */
	public static String removeAreaCodeAndSpaces(String aPhone) {
		if (aPhone == null) {
			return null;
		}
		// Removes whitespace, hyphens, parentheses and dots.
		String retorno = aPhone.replaceAll("[\\s\\-().]", "");
		if (retorno.startsWith("+34")) {
			retorno = retorno.substring(3);
		} else if (retorno.startsWith("0034")) {
			retorno = retorno.substring(4);
		} else if (retorno.startsWith("34") && retorno.length() == 11) {
			retorno = retorno.substring(2);
		}
		return retorno;
	}

	public static boolean verifyLettersAnSpaces(String s) {
		// Character.isLetter accepts accented letters, so "José Núñez" passes. An empty string
		// gives true.
		for (char c : s.toCharArray()) {
			if (!Character.isLetter(c) && c != ' ') {
				return false;
			}
		}
		return true;
	}

	/** At least 6 characters, with letters and digits. */
	public static boolean verifyPCIPassword(String aPassword) {
		// "abc123" passes. "abcdef" has no digit, "123456" has no letter, and "ab12" is too short.
		return aPassword != null && aPassword.length() >= 6 && aPassword.matches(".*\\p{L}.*") && aPassword.matches(".*[0-9].*");
	}

	/** The two check digits of a 20-digit Spanish account number (bank, branch, DC, account). */
	public static boolean validarCuentaBancariaSinIBAN(String aCcc) {
		// Exactly 20 digits are required. Any other character or length gives false.
		if (aCcc == null || !aCcc.matches("[0-9]{20}")) {
			return false;
		}
		// Position 8 checks "00" plus bank and branch (digits 0 to 7). Position 9 checks the
		// 10-digit account (digits 10 to 19).
		return aCcc.charAt(8) == digitoControl("00" + aCcc.substring(0, 8)) && aCcc.charAt(9) == digitoControl(aCcc.substring(10));
	}

	private static char digitoControl(String aDiez) {
		int[] pesos = { 1, 2, 4, 8, 5, 10, 9, 7, 3, 6 };
		int suma = 0;
		for (int i = 0; i < 10; i++) {
			suma += (aDiez.charAt(i) - '0') * pesos[i];
		}
		// Each digit is multiplied by its weight. For "0000000001" the sum is 6, and 11 - 6 = 5,
		// so the digit is '5'. A result of 11 gives '0', and 10 gives '1'.
		int d = 11 - suma % 11;
		return (char) ('0' + (d == 11 ? 0 : d == 10 ? 1 : d));
	}

	/** The server announces another page of history. */
	public static boolean isMoreData(Response.NextToken aToken) {
		// More history exists only when the count is positive and the insert marker is non-blank.
		return aToken != null && aToken.getTxnNumber() > 0 && filledString(aToken.getTxnInsert());
	}

	/////////////////////////////////////////// Analítica

	/** Data-layer variable (user dimension), written to the BI log. */
	public void push(String aKey, Object aValue) {
		// Written only to the BI log through LogMgr. A null value is written as "null".
		LogMgr.getInstance().logBI("push " + aKey + "=" + aValue);
	}

	/** Event with alternating key/value pairs. */
	public void pushEvent(TAG_MANAGER_EVENT aEvent, Object... aKeyValues) {
		// A null event is logged as "event=null".
		logEvent(aEvent == null ? null : aEvent.name(), aKeyValues);
	}

	private void logEvent(String aEvent, Object... aKeyValues) {
		StringBuilder texto = new StringBuilder("event=").append(aEvent);
		// Pairs are read two at a time, and an unpaired last key is dropped. ("a", 1, "b") logs
		// "event=x a=1".
		for (int i = 0; aKeyValues != null && i + 1 < aKeyValues.length; i += 2) {
			texto.append(' ').append(aKeyValues[i]).append('=').append(aKeyValues[i + 1]);
		}
		LogMgr.getInstance().logBI(texto.toString());
	}

	public void pushEventOpenScreen(String aScreen) {
		logEvent("openScreen", TAG_MANAGER_KEYS.screenName.name(), aScreen);
	}

	public void pushEventButtonClick(String aScreen, String aButton) {
		logEvent(TAG_MANAGER_EVENT.buttonClick.name(), TAG_MANAGER_KEYS.screenName.name(), aScreen, TAG_MANAGER_KEYS.buttonName.name(), aButton);
	}

	/** Result of the request a button started; the server's code when it failed. */
	public void pushEventServerResponse(String aScreen, String aButton, boolean aOk, Message aMsg) {
		String code = null;
		// The server's code is used when the reply has a body with cresol. Otherwise a non-zero
		// HTTP status is used, for example 500 gives "HTTP500".
		if (aMsg != null && aMsg.obj instanceof Response && ((Response) aMsg.obj).getCresol() != null) {
			code = ((Response) aMsg.obj).getStrCode();
		} else if (aMsg != null && aMsg.arg2 != 0) {
			code = "HTTP" + aMsg.arg2;
		}
		// Without a code, code=null is logged.
		logEvent("serverResponse", TAG_MANAGER_KEYS.screenName.name(), aScreen, TAG_MANAGER_KEYS.buttonName.name(), aButton,
				"result", aOk ? "OK" : "KO", "code", code);
	}

	public void pushEventFieldClick(String aScreen, String aField) {
		logEvent("fieldClick", TAG_MANAGER_KEYS.screenName.name(), aScreen, "fieldName", aField);
	}

	public void pushEventSwitchSelection(String aScreen, String aSwitch, boolean aChecked) {
		logEvent("switchSelection", TAG_MANAGER_KEYS.screenName.name(), aScreen, "switchName", aSwitch, TAG_MANAGER_KEYS.value.name(), aChecked);
	}

	public void pushEventCancel(String aScreen, String aReason) {
		logEvent("cancel", TAG_MANAGER_KEYS.screenName.name(), aScreen, "reason", aReason);
	}

	public void pushEventCancelForm(String aScreen, String aReason) {
		logEvent("cancelForm", TAG_MANAGER_KEYS.screenName.name(), aScreen, "reason", aReason);
	}

	public void pushEventClientResponse(String aScreen, String aButton, String aReason) {
		logEvent("clientResponse", TAG_MANAGER_KEYS.screenName.name(), aScreen, TAG_MANAGER_KEYS.buttonName.name(), aButton, "reason", aReason);
	}

	public void pushEventInvite(String aScreen, String aSelectedOfTotal, String aAmount) {
		logEvent("invite", TAG_MANAGER_KEYS.screenName.name(), aScreen, "selected", aSelectedOfTotal, TAG_MANAGER_KEYS.amount.name(), aAmount);
	}

	public void appsFlyerEvent(String aEventName, String aValue) {
		AppsFlyerLib.sendTrackingWithEvent(myContext, aEventName, aValue);
		// Sent to AppsFlyer and also copied to the BI log, so the export shows it.
		logEvent("appsFlyer", "eventName", aEventName, TAG_MANAGER_KEYS.value.name(), aValue);
	}

	/** Keeps the install's attribution under the keys the registration reads; absent data is not written. */
	public AppsFlyerConversionListener getAppFlyerConversionConverter() {
		return new AppsFlyerConversionListener() {
			public void onInstallConversionDataLoaded(Map<String, String> aData) {
				SharedPreferences.Editor editor = getPreferences().edit();
				// Each pair maps an AppsFlyer field to the preference key that receives it.
				String[][] claves = { { "campaign", "PREFERENCE_APPSFLYER_CAMPAIGN" }, { "agency", "PREFERENCE_APPSFLYER_PARTER" },
						{ "media_source", "PREFERENCE_APPSFLYER_SOURCE" }, { "af_channel", "PREFERENCE_APPSFLYER_MEDIUM" },
						{ "af_sub1", "PREFERENCE_APPSFLYER_OTHER" } };
				for (String[] clave : claves) {
					// Blank fields are not written, so a value stored from an earlier callback
					// stays.
					if (filledString(aData.get(clave[0]))) {
						editor.putString(clave[1], aData.get(clave[0]));
					}
				}
				// One commit for all keys, so the registration reads either all the new values or
				// none of them.
				editor.commit();
			}
		};
	}
}
