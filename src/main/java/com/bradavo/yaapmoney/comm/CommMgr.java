/*
 * Builds and sends every REST call the app makes to its money server. Each public request method
 * turns its arguments into a String map, leaving out blank or sentinel values, and hands it to
 * genericRequest. genericRequest checks connectivity, shows a progress dialog and starts a
 * CommThread together with a TimeoutThread. CommThread sends the map as a GET query or a JSON POST
 * body, adds the current user's Basic credentials and language/device headers, and reports one
 * Message whose what is a WHAT_COMM_ code and whose arg1 is the caller's request id. Whichever
 * thread finishes first clears the worker's active flag, so listeners get a single result. Photo
 * upload, photo download and getURLResource open their own connections outside this path.
 */
package com.bradavo.yaapmoney.comm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.bradavo.yaapmoney.ICommCallback;
import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state: each request's data lives in the thread objects it starts, so one
 * instance can run several requests at once. Only the endpoint URL fields are fixed per instance.
 */
public class CommMgr {

	/**
	 * Social network passed to register(), which maps each value to the string the server expects;
	 * GOOGLE is sent as GOOGLEPLUS.
	 */
	public enum SOCIAL_NETWORK_TYPE {
		FACEBOOK,
		TWITTER,
		GOOGLE;
	}
	
	/**
	 * Base URLs of the server environments. The endpoint fields below do not read these constants
	 * directly; they use whatever MoneyUtils.getServer() returns when the instance is built.
	 */
	public static final String SERVER_PRO = "https://www.payments.example/money";
	
	public static final String SERVER_PRE = "https://pre.payments.example/money";

	public static final String SERVER_PRE2 = "https://pre.payments.example/money2";

	public static final String SERVER_INT = "https://int.payments.example/money";
	
	public static final String SERVER_INT2 = "http://203.0.113.236:8180/money";
	
	public static final String SERVER_APP1 = "http://203.0.113.198:8080/money";

	public static final String SERVER_APP2 = "http://203.0.113.199:8080/money";
	
	public static final String SERVER_ATOS = "";

	/**
	 * Delegates to the MoneyUtils singleton. It is called by every URL field initializer below, so
	 * it runs once per field while a CommMgr is being constructed.
	 */
	private String getServer() {
		return MoneyUtils.getInstance().getServer();
	}

	/**
	 * Every endpoint URL is computed once, when the instance is built. Changing the server in
	 * MoneyUtils afterwards does not affect an existing CommMgr, so a new instance is needed to
	 * reach another server. The public fields can be read by other classes; the private ones are
	 * used only by the request methods here.
	 */
	public String URL_LOGIN = getServer() + "/rest/private/user/logIn"; 
	public String URL_GET_SECURITY_QUESTIONS = getServer() + "/rest/public/user/getSecurityQuestions"; 
	public String URL_BLOCK_YAAP_CONTACT = getServer() + "/rest/private/user/blockYaapContact"; 
	public String URL_UNBLOCK_YAAP_CONTACT = getServer() + "/rest/private/user/unBlockYaapContact"; 
	public String URL_GET_FOUNDATION_LIST = getServer() + "/rest/private/foundation/getContactInfo"; 
	public String URL_SEND_MONEY_CONTACT_FEE = getServer() + "/rest/private/foundation/sendMoneyContactFee"; 
	public String URL_SEND_MONEY_CONTACT_DO = getServer() + "/rest/private/foundation/sendMoneyContactDo"; 
	public String URL_SEND_OTP = getServer() + "/rest/private/user/sendOTP"; 
	private String URL_REGISTER = getServer() + "/rest/public/user/registerUser"; 
	private String URL_SET_BANK_ACCOUNT = getServer() + "/rest/private/money/setMyBankAccount"; 
	private String URL_VALIDATE_OTP = getServer() + "/rest/private/user/validateOTP"; 
	private String URL_ADD_ACCOUNT = getServer() + "/rest/private/money/addAccount"; 
	private String URL_CASHIN_FEE = getServer() + "/rest/private/money/cashInFee"; 
	private String URL_CASHIN_DO = getServer() + "/rest/private/money/cashInDo"; 
	private String URL_CASHOUT_FEE = getServer() + "/rest/private/money/cashOutFee"; 
	private String URL_CASHOUT_DO = getServer() + "/rest/private/money/cashOutDo"; 
	private String URL_VERIFY_ACCOUNT = getServer() + "/rest/private/money/verifyAccount"; 
	private String URL_TX_HISTORY = getServer() + "/rest/private/money/getTxHistory"; 
	private String URL_SEND_MONEY_FEE = getServer() + "/rest/private/money/sendMoneyFee"; 
	private String URL_SEND_MONEY_INDUCIDO = getServer() + "/rest/private/money/sendMoneyInducido"; 
	private String URL_SEND_MONEY_DO = getServer() + "/rest/private/money/sendMoneyDo"; 
	private String URL_REQUEST_MONEY = getServer() + "/rest/private/money/requestMoney"; 
	private String URL_UPDATE_ACCOUNT = getServer() + "/rest/private/money/updateAccount"; 
	private String URL_PASS_FORGOTTEN = getServer() + "/rest/public/user/passForgotten"; 
	private String URL_DELETE_ACCOUNT = getServer() + "/rest/private/money/deleteAccount"; 
	private String URL_SET_DEFAULT_ACCOUNT = getServer() + "/rest/private/money/setDefaultAccount"; 
	private String URL_UPDATE_USER = getServer() + "/rest/private/user/setUserInfo"; 
	private String URL_CANCEL_USER = getServer() + "/rest/private/user/cancelUser"; 
	private String URL_GET_USER_INFO = getServer() + "/rest/private/user/getUserInfo"; 
	private String URL_SET_MONEY_ACCESS = getServer() + "/rest/private/user/setMoneyAccess"; 
	private String URL_GET_AVAILABLE_BALANCE = getServer() + "/rest/private/money/getAvailableBalance"; 
	private String URL_GET_SN_FRIEND_LIST = getServer() + "/rest/private/contactlist/getSnFriendList"; 
	private String URL_POST_INVITE = getServer() + "/rest/private/contactlist/invite"; 
	private String URL_GET_YAAP_USERS_FROM_LOCAL_AGENDA= getServer() + "/rest/private/contactlist/getYaapUserFromLocalList"; 
	private String URL_GET_YAAP_USERS_FROM_TWITTER= getServer() + "/rest/private/contactlist/getYaapUserFromTwitterList"; 
	private String URL_UPDATE_EMAIL = getServer() + "/rest/private/aux/updateEMail"; 
	private String URL_UPDATE_PHONE = getServer() + "/rest/private/aux/updatePhone"; 
	private String URL_ADD_SN_USER = getServer() + "/rest/private/aux/addSnUser"; 
	private String URL_REMOVE_SN_USER = getServer() + "/rest/private/aux/removeSnUser"; 
	private String URL_UPDATE_PASSWORD = getServer() + "/rest/private/aux/updateUserPass"; 
	private String URL_UPDATE_SN_USER = getServer() + "/rest/private/aux/updateSnUser"; 
	private String URL_GET_NOTIFICATION_LIST = getServer() + "/rest/private/notification/getNotificationList"; 
	private String URL_START_SEND_MONEY_PENDING = getServer() + "/rest/private/notification/startSendMoneyPending"; 
	private String URL_CANCEL_RECEIVED_REQUEST = getServer() + "/rest/private/notification/cancelReceivedRequest"; 
	private String URL_ACCEPT_REQUEST_RECEIVED = getServer() + "/rest/private/notification/acceptRequestReceived"; 
	private String URL_ACCEPT_REQUEST_MONEY_DO = getServer() + "/rest/private/money/acceptRequestMoneyDo"; 
	private String URL_REPEAT_NOTIFICATION = getServer() + "/rest/private/notification/repeatNotification"; 
	private String URL_REPLY_SEND_MONEY_RECEIVED = getServer() + "/rest/private/notification/replySendMoneyReceived"; 
	private String URL_CANCEL_SENT_REQUEST = getServer() + "/rest/private/notification/cancelSentRequest"; 
	/**
	 * Used by uploadPhoto's own multipart connection, not by genericRequest.
	 */
	private String URL_UPLOAD_PHOTO = getServer() + "/rest/private/user/upload"; 
	/**
	 * The high- and low-resolution fields hold the same path, so downloadPhoto requests the same
	 * URL whichever flag it gets.
	 */
	private String URL_DOWNLOAD_PHOTO_HI_RES = getServer() + "/rest/private/user/getImage"; 
	private String URL_DOWNLOAD_PHOTO_LOW_RES = getServer() + "/rest/private/user/getImage"; 
	
	/**
	 * Pattern for dateOfBirth in register and updateUserInfo: eight digits, year first, then month
	 * and day, each zero-padded.
	 */
	public static final String FORMAT_DATE = "yyyyMMdd";
	
	private static final String VERSION_DEFAULT = "";
	private static final String VERSION_BETA = "money-v4-beta";
	private static final String VERSION_MOCK = "money-v4-mock";
	
	/**
	 * Values put in Message.what to report an outcome. OK means a 200 reply whose Response reports
	 * success. KO covers a failed reply, a non-200 status or an exception. TIMEOUT comes from
	 * TimeoutThread. In decimal these codes are 1000 to 1003, and the second-message code is 2000,
	 * so receivers can tell them apart from their own what values.
	 */
	public static final int WHAT_COMM_OK = 0x3E8;
	public static final int WHAT_COMM_KO = 0x3E9;
	public static final int WHAT_COMM_TIMEOUT = 0x3EA;
	public static final int WHAT_COMM_INVALID_USER = 0x3EB;
	public static final int WHAT_SPINNING_SECOND_MESSAGE = 0x7D0;
	
	/**
	 * Milliseconds SecondMessageThread waits before it swaps the progress text.
	 */
	public static final int DEFAULT_TIMEOUT_SECOND_MESSAGE = 2000;
	public static final int DEFAULT_TIMEOUT_THIRD_MESSAGE = 2000;
	/**
	 * Milliseconds (100 s) that TimeoutThread waits before declaring a request timed out. Any
	 * reply arriving after that is discarded.
	 */
	public static final int DEFAULT_TIMEOUT = 100000;

	/**
	 * Ends in '?', so callers append the query string directly.
	 */
	public static final String URL_DEVICE_INFO = "https://int.payments.example/deviceinforeceiver/report?";

	/**
	 * Requests the cash-in fee for aAmount. The amount is sent as Double.toString, so 20 becomes
	 * "20.0". A blank or null token is left out rather than sent empty. Like every request method
	 * here, it returns at once and delivers the result later through aResponseHandler and/or
	 * aCommCallback, with arg1 set to aIdRequest.
	 */
	public void cashinFee(String aTokenTarjeta, double aAmount, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aTokenTarjeta)) {
			parametros.put(CASHIN_FEE_PARAMS_OUT_TOKEN, aTokenTarjeta);
		} 
		parametros.put(CASHIN_FEE_PARAMS_OUT_AMOUNT, aAmount + "");
		try {
			genericRequest(URL_CASHIN_FEE, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			// genericRequest only starts threads, so this catch sees only failures while the
			// request is being prepared. Server errors arrive later as WHAT_COMM_KO messages, not
			// here.
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String CASHIN_FEE_PARAMS_OUT_AMOUNT = "amount";
	private static final String CASHIN_FEE_PARAMS_OUT_TOKEN = "tokenId";
	private static final String CASHIN_FEE_PARAMS_OUT_TYPE = "cashInType";
	
	/**
	 * Requests the cash-out fee for aAmount to the given IBAN. A blank IBAN is omitted, and the
	 * amount is always sent as a decimal string.
	 */
	public void cashoutFee(String aIban, double aAmount, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aIban)) {
			parametros.put(CASHOUT_FEE_PARAMS_OUT_IBAN_CODE, aIban);
		} 
		parametros.put(CASHOUT_FEE_PARAMS_OUT_AMOUNT, aAmount + "");
		try {
			genericRequest(URL_CASHOUT_FEE, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String CASHOUT_FEE_PARAMS_OUT_AMOUNT = "amount";
	private static final String CASHOUT_FEE_PARAMS_OUT_ACC_OWNER = "accOwner";
	private static final String CASHOUT_FEE_PARAMS_OUT_AMOUNT_FEE = "amountFee";
	private static final String CASHOUT_FEE_PARAMS_OUT_IBAN_CODE = "ibanCode";
	
	/**
	 * Reuses the cashoutFee key constants, so both calls send the same parameter names for IBAN
	 * and amount. The account owner is optional, while amount and amountFee are always present,
	 * even as "0.0".
	 */
	public void cashoutDo(String aIban, double aAmount, double aAmountFee, String aAccOwner, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aIban)) {
			parametros.put(CASHOUT_FEE_PARAMS_OUT_IBAN_CODE, aIban);
		} 
		if (validString(aAccOwner)) {
			parametros.put(CASHOUT_FEE_PARAMS_OUT_ACC_OWNER, aAccOwner);
		} 
		parametros.put(CASHOUT_FEE_PARAMS_OUT_AMOUNT, aAmount + "");
		parametros.put(CASHOUT_FEE_PARAMS_OUT_AMOUNT_FEE, aAmountFee + "");
		try {
			genericRequest(URL_CASHOUT_DO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}

	/**
	 * Builds an optional filter in which each criterion is sent only when set. Strings count as
	 * unset when null or blank; amounts and the partner id when exactly -1; txNumber when 0 or -1.
	 * Example: getTxHistory(7, null, null, -1, 50, null, null, 0, …) sends only partnerYappId=7
	 * and upperAmount=50.0.
	 */
	public void getTxHistory(int aPartnerYaapId, String aStartDate, String aEndDate, double aLowerAmount, 
			double aUpperAmount, String aTxDate, String aTxInsert, int aTxNumber, Handler aResponseHandler, 
			int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aStartDate)) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_START_DATE, aStartDate);
		} 
		if (validString(aEndDate)) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_END_DATE, aEndDate);
		} 
		// The double is compared exactly with -1, so the caller must pass -1 itself to omit the
		// bound. A bound of 0 is still sent, as "0.0".
		if (aLowerAmount != -1) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_LOWER_AMOUNT, aLowerAmount + "");
		} 
		if (aUpperAmount != -1) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_UPPER_AMOUNT, aUpperAmount + "");
		} 
		if (validString(aTxDate)) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_TXN_DATE, aTxDate);
		} 
		if (validString(aTxInsert)) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_TXN_INSERT, aTxInsert);
		} 
		if (aPartnerYaapId != -1) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_PARTNER_YAAP_ID, aPartnerYaapId + "");
		} 
		// Both 0 and -1 leave txnNumber out, so txnNumber=0 can never be sent.
		if (aTxNumber != 0 && aTxNumber != -1) {
			parametros.put(GET_TX_HISTORY_PARAMS_OUT_TXN_NUMBER, aTxNumber + "");
		} 
		try {
			genericRequest(URL_TX_HISTORY, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_cargando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String GET_TX_HISTORY_PARAMS_OUT_START_DATE = "startDate";
	private static final String GET_TX_HISTORY_PARAMS_OUT_END_DATE = "endDate";
	private static final String GET_TX_HISTORY_PARAMS_OUT_LOWER_AMOUNT = "lowerAmount";
	private static final String GET_TX_HISTORY_PARAMS_OUT_UPPER_AMOUNT = "upperAmount";
	private static final String GET_TX_HISTORY_PARAMS_OUT_TXN_DATE = "txnDate";
	private static final String GET_TX_HISTORY_PARAMS_OUT_TXN_INSERT = "txnInsert";
	private static final String GET_TX_HISTORY_PARAMS_OUT_PARTNER_YAAP_ID = "partnerYappId";
	private static final String GET_TX_HISTORY_PARAMS_OUT_TXN_NUMBER = "txnNumber";
	
	/**
	 * Uses the same token handling as cashinFee. amountFee is always sent, even when it is 0.0.
	 */
	public void cashinDo(String aTokenTarjeta, double aAmount, double aAmountFee, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aTokenTarjeta)) {
			parametros.put(CASHIN_DO_PARAMS_OUT_TOKEN, aTokenTarjeta);
		} 
		parametros.put(CASHIN_DO_PARAMS_OUT_AMOUNT, aAmount + "");
		parametros.put(CASHIN_DO_PARAMS_OUT_AMOUNT_FEE, aAmountFee + "");
		try {
			genericRequest(URL_CASHIN_DO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String CASHIN_DO_PARAMS_OUT_AMOUNT = "amount";
	private static final String CASHIN_DO_PARAMS_OUT_AMOUNT_FEE = "amountFee";
	private static final String CASHIN_DO_PARAMS_OUT_TOKEN = "tokenId";

	/**
	 * Sends the fixed device type "And", the installed app's versionName looked up by the fixed
	 * package name, and the push token when it is not blank.
	 */
	public void login(String aPushToken,Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		PackageInfo info = null;
		try {
			info = MoneyUtils.getInstance().getContext().getPackageManager().getPackageInfo("com.bradavo.yaapmoney", 0);
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error getting version", ex);
		}
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(LOGIN_PARAMS_SO,"And");
		parametros.put(LOGIN_PARAMS_APP_VERSION, info.versionName);
		if (validString(aPushToken)) {
			parametros.put(LOGIN_PARAMS_OUT_PUSH_TOKEN, aPushToken);
		} 
		try {
			// Uses the connecting spinner text. As with the other GET calls, CommThread also
			// appends language, device id and push token to the query.
			genericRequest(URL_LOGIN, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_conectando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String LOGIN_PARAMS_OUT_PUSH_TOKEN = "pushToken";
	private static final String LOGIN_PARAMS_SO = "deviceType";
	private static final String LOGIN_PARAMS_APP_VERSION = "appVersion";

	/**
	 * Sends an empty map, so the request carries only the common parameters CommThread adds:
	 * language, device id and, when known, the push token.
	 */
	public void getFoundationList(Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {
			genericRequest(URL_GET_FOUNDATION_LIST, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_conectando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * The phone id is always sent, as its decimal text.
	 */
	public void sendOTP(int aIdPhone, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(SEND_OTP_PARAMS_OUT_ID_PHONE, aIdPhone + "");
		try {
			genericRequest(URL_SEND_OTP, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String SEND_OTP_PARAMS_OUT_ID_PHONE = "idPhone";
	
	/**
	 * The URL lies under the public path, yet CommThread still adds the Authorization header,
	 * because only the register URL is exempt.
	 */
	public void getSecurityQuestions(Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {
			genericRequest(URL_GET_SECURITY_QUESTIONS, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * The long id is always sent, so even 0 or -1 reach the server.
	 */
	public void removeSnUser(long aIdSnUser, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(REMOVE_SN_USER_PARAMS_OUT_ID_SN_USER, aIdSnUser + "");
		try {
			genericRequest(URL_REMOVE_SN_USER, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String REMOVE_SN_USER_PARAMS_OUT_ID_SN_USER = "idSnUser";
	
	/**
	 * Parameterless refresh. Its result reaches the listeners in the usual Message form.
	 */
	public void getUserInfo(Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {
			genericRequest(URL_GET_USER_INFO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	public void setMoneyAccess(Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {
			genericRequest(URL_SET_MONEY_ACCESS, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Parameterless as well. It shares the updating spinner text with getUserInfo and
	 * setMoneyAccess.
	 */
	public void getAvailableBalance(Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {
			genericRequest(URL_GET_AVAILABLE_BALANCE, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns true only for non-null text with at least one non-whitespace character. Null, "" and
	 * "   " all count as absent, which is why blank fields are omitted from requests instead of
	 * being sent empty.
	 */
	private boolean validString(String aString) {
		boolean retorno = false;
		if (aString != null && aString.trim().length() > 0) {
			retorno = true;
		}
		return retorno;
	}
	
	/**
	 * Sends the ids as a JSON array in a POST body, e.g. ["12","34"]. Only the array text is sent;
	 * the wrapping JSONObject never leaves this method. An empty list still yields "[]", which
	 * passes validString and is sent. A null list throws inside the outer try and is only logged,
	 * so no message reaches the listeners.
	 */
	public void getYaapUserFromTwitterList(List<String> aListTwitterIds, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			json.put(GET_YAAP_USER_FROM_TWITTER_LIST_PARAMS_OUT_LIST, array); 
			for (String id : aListTwitterIds) {
				array.put(id);
			}
			String texto = array.toString();
			LogMgr.getInstance().debug(texto);
			HashMap<String, String> parametros = new HashMap<String, String>();
			if (validString(texto)) {
				parametros.put(GET_YAAP_USER_FROM_TWITTER_LIST_PARAMS_OUT_LIST, texto);
			} 
			try {
				// POST with the array as the only map value, so the body is exactly that JSON
				// text.
				genericRequest(URL_GET_YAAP_USERS_FROM_TWITTER, parametros, true, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
			} catch (Exception ex) {
				LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
			}
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error processing twitter list", ex);
		}
	}
	private static final String GET_YAAP_USER_FROM_TWITTER_LIST_PARAMS_OUT_LIST = "snUserId";
	
	/**
	 * Runs on its own thread because it may wait: it polls MoneyUtils every second until the
	 * address book list exists, with no limit on the wait. Each contact becomes {localId,
	 * phoneList:[{phoneNumber, areaCode}], emailList:[{email}]}. Phone numbers are stripped by
	 * removeAreaCodeAndSpaces and tagged with a fixed area code literal. The whole array is then
	 * POSTed.
	 */
	public void getYaapUserFromLocalList(final Handler aResponseHandler, final int aIdRequest, final Context aCtx, final ICommCallback aCommCallback) {
		Thread t = new Thread() {
			public void run() {
				super.run();
				// Wait until the local address book has been loaded
				while(MoneyUtils.getInstance().getAgendaList() == null) {
					try {
						// An interrupt is printed and the loop carries on, so interrupting the
						// thread does not end the wait.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
				List<Person> listContacts = MoneyUtils.getInstance().getAgendaList();
				JSONObject json = new JSONObject();
				try {
					JSONArray array = new JSONArray();
					json.put(GET_YAAP_USER_FROM_LOCAL_AGENDA_PARAMS_OUT_LOCAL_AGENDA, array); 
					for (Person person : listContacts) {
						JSONObject jsonPerson = new JSONObject();
						// The person object is added to the array before it is filled; JSONArray
						// keeps the reference, so the fields written afterwards still appear in
						// the output.
						array.put(jsonPerson);
						jsonPerson.put("localId", person.getIdAgenda());
						JSONArray arrayPhone = new JSONArray();
						jsonPerson.put("phoneList", arrayPhone);
						for (String phoneString : person.getListPhoneNumber()) {
							JSONObject phone = new JSONObject();
							phone.put(SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER, MoneyUtils.removeAreaCodeAndSpaces(phoneString));
							phone.put(SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE, "+34");
							arrayPhone.put(phone);
						}
						JSONArray arrayEmail = new JSONArray();
						jsonPerson.put("emailList", arrayEmail);
						for (String emailString : person.getListEmail()) {
							JSONObject email = new JSONObject();
							email.put("email", emailString);
							arrayEmail.put(email);
						}
					}
					String texto = array.toString();
					LogMgr.getInstance().debug(texto);
					HashMap<String, String> parametros = new HashMap<String, String>();
					if (validString(texto)) {
						parametros.put(GET_YAAP_USER_FROM_LOCAL_AGENDA_PARAMS_OUT_LOCAL_AGENDA, texto);
					} 
					try {
						// Passes a null Context, so no progress dialog is shown and, with no
						// network, no popup appears either. The result still reaches the handler
						// and the callback.
						genericRequest(URL_GET_YAAP_USERS_FROM_LOCAL_AGENDA, parametros, true, aResponseHandler, aIdRequest, null, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
					} catch (Exception ex) {
						LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
					}
				} catch (Exception ex) {
					LogMgr.getInstance().error("Error processing local agenda", ex);
				}
			}
		};
		t.start();
	}
	
	/**
	 * Builds the JSON array on a background thread and POSTs it. Each guest is described by the
	 * first identity that applies, in this order: Yaap id, Twitter id, Facebook id, an
	 * address-book contact's chosen phone or email, the first listed phone, the first listed
	 * email. A contact that matches none of these still gets an entry holding only contactDetail.
	 */
	public void invite(final List<Person> invitados, final Handler aResponseHandler, final int aIdRequest, final Context aCtx, final ICommCallback aCommCallback) {
		Thread t = new Thread() {
			public void run() {
				super.run();
				try {
					HashMap<String, String> parametros = new HashMap<String, String>();
					JSONArray contacts = new JSONArray();
					for (Person persona : invitados) {
						JSONObject jsonPerson = new JSONObject();
						contacts.put(jsonPerson);
						if (persona.getIdYaap() != null) {
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "YAAP");
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getIdYaap());
						} else if (persona.getIdSocialTW() != null) {
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "TWITTER");
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getIdSocialTW());
						} else if (persona.getIdSocialFB() != null) {
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "FACEBOOK");
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getIdSocialFB());
						} else if (persona.getType() == Person.TYPE.AGENDA 
								&& MoneyUtils.filledString(persona.getTypeEmailOrPhoneChoosenToSendNoYaap())
								&& MoneyUtils.filledString(persona.getEmailOrPhoneChoosenToSendNoYaap())){
							// contactType is the chosen type string itself. Only "PHONE" (area
							// code plus number) and "EMAIL" (contactCode) add a value; any other
							// chosen type is sent alone.
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, persona.getTypeEmailOrPhoneChoosenToSendNoYaap());
							if (persona.getTypeEmailOrPhoneChoosenToSendNoYaap().equals("PHONE")) {
								jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE, "+34");
								jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER, persona.getEmailOrPhoneChoosenToSendNoYaap());
							} else if (persona.getTypeEmailOrPhoneChoosenToSendNoYaap().equals("EMAIL")) {
								jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getEmailOrPhoneChoosenToSendNoYaap());
							}
						}
						else if (persona.getListPhoneNumber().size() > 0) {
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "PHONE");							
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE, "+34");
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER, persona.getListPhoneNumber().get(0));
						} else if (persona.getListEmail().size() > 0) {
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "EMAIL");
							jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getListEmail().get(0));
						}
						// contactDetail is the name, a space, then the middle name. With no middle
						// name the trailing space remains, so a name X is sent as "X ".
						jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_DETAIL, persona.getName() + " " + (persona.getMiddleName() != null ? persona.getMiddleName() : ""));						
					}
					// Only the value reaches the server. CommThread builds POST bodies from map
					// values alone, so this key is never sent.
					parametros.put("No importa porque es post y no se pondra", contacts.toString());
					// Called from the background thread, so checkAndShowClock shows no dialog here
					// even when a Context is given.
					genericRequest(URL_POST_INVITE, parametros, true, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
				} catch (Exception ex) {
					LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
				}
			}
		};
		t.start();
	}
	
	private static final String GET_YAAP_USER_FROM_LOCAL_AGENDA_PARAMS_OUT_LOCAL_AGENDA = "localAgenda";
	
	/**
	 * flagDefault is always sent as "true" or "false". A blank email is omitted, which leaves only
	 * the flag.
	 */
	public void updateEmail(String aNewEmail, boolean aDefault, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aNewEmail)) {
			parametros.put(UPDATE_EMAIL_PARAMS_OUT_EMAIL, aNewEmail);
		} 
		parametros.put(UPDATE_EMAIL_PARAMS_OUT_DEFAULT, Boolean.toString(aDefault));
		try {
			genericRequest(URL_UPDATE_EMAIL, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	/**
	 * Used by uploadPhoto. It delivers the same Message to both listeners when both are set and,
	 * unlike CommThread.dispatchResponse, does not catch exceptions thrown by either.
	 */
	private static void sendReply(Message aMessage, Handler aResponseHandler, ICommCallback aCommCallback) {
		if (aResponseHandler != null) {
			aResponseHandler.sendMessage(aMessage);
		}
		if (aCommCallback != null) {
			aCommCallback.onResult(aMessage);
		}
	}

	private static final String UPDATE_EMAIL_PARAMS_OUT_EMAIL = "eMail";
	private static final String UPDATE_EMAIL_PARAMS_OUT_DEFAULT = "flagDefault";
	
	/**
	 * On a new thread, uploads the image as one multipart/form-data part named uploadedFile, with
	 * aFileName as the filename. A null image does nothing and notifies no one. Before sending, it
	 * records a Profile event whose label depends on whether the user already has an image URL. No
	 * TimeoutThread is paired with this request.
	 */
	public void uploadPhoto(final byte[] aImage, final String aParamName, final String aFileName, final Handler aResponseHandler, final int aIdRequest, final Context aCtx, final ICommCallback aCommCallback) {
		if (aImage != null) {
			Thread t = new Thread() {
				public void run() {
					super.run();
					// Connectivity is checked inside the thread. With no network, only a popup is
					// shown, and only when a Context was given.
					if (MoneyUtils.isNetworkAvailable(MoneyUtils.getInstance().getContext())) {
						checkAndShowClock(aCtx, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
						String buttonName;
						// SavePicture when the user has no low-definition image URL yet,
						// UpdatePicture otherwise.
						if (!MoneyUtils.filledString(MoneyUtils.getInstance().getUserInfo().getURLImageLD())) {
							buttonName = "SavePicture";
						} else {
							buttonName = "UpdatePicture";
						}
						MoneyUtils.getInstance().pushEventServerResponse("Profile", buttonName, true, null);
						Person me = MoneyUtils.getInstance().getMe();
						StringBuffer answer = new StringBuffer();
						long start = System.currentTimeMillis();
						String peticion = "";
						// Multipart framing: each line ends in CRLF, the part opens with
						// --boundary, and the body closes with --boundary--, matching the boundary
						// declared in Content-Type.
						String lineEnd = "\r\n"; 
						String twoHyphens = "--"; 
						String boundary =  "*****"; 
						String urlString = URL_UPLOAD_PHOTO;
						try {
							HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
							conn.setRequestMethod("POST"); 
							conn.setRequestProperty("Accept", "*/*");
							conn.setRequestProperty("Connection", "Keep-Alive"); 
							conn.setRequestProperty("ENCTYPE", "multipart/form-data"); 
							conn.setDoInput(true); 
							conn.setDoOutput(true); 
							conn.setUseCaches(false); 
							// Credentials are added only when the current user has both an email
							// and a password; otherwise the request goes out without
							// Authorization.
							if (MoneyUtils.filledString(me.getEmail()) && MoneyUtils.filledString(me.getPassword())) {
								// Basic scheme: Base64 of "email:password" with no line breaks.
								String encodedBytes = Base64.encodeToString((me.getEmail() + ":" + me.getPassword()).getBytes(), Base64.NO_WRAP);
								conn.setRequestProperty("Authorization", "Basic " + encodedBytes);
							}
							conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
							// Everything written to this stream becomes the request body. The
							// request is sent when getResponseCode() is called below.
							OutputStream dos = conn.getOutputStream();
							dos.write((twoHyphens + boundary + lineEnd).getBytes()); 
							dos.write(("Content-Disposition: form-data; name=\"" + "uploadedFile" + "\";filename=\"" + aFileName + "\"" + lineEnd).getBytes()); 
							dos.write(("Content-Type: application/octet-stream" + lineEnd).getBytes());
							dos.write(lineEnd.getBytes()); 
							dos.write(aImage); 
							dos.write(lineEnd.getBytes()); 
							dos.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes()); 
							// Only a 200 reply has its body read and turned into a Response; any
							// other status goes to the else branch with no body.
							if (conn.getResponseCode() == 200) {
								long end = System.currentTimeMillis();
								log("Response in " + (end - start) + " ms");
								log(conn.getResponseMessage());
								BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()));
								String line;
								while ((line = reader.readLine()) != null) {
									answer.append(line);
								}
								reader.close();
								peticion = urlString;
								LogMgr.getInstance().serverCall(end - start + "ms." + peticion, answer.toString());
								log("** IN: " + answer.toString());
								// The Response built from the reply text decides OK or KO through
								// isOK().
								Response response = new Response(conn, answer.toString());
								if (aResponseHandler != null || aCommCallback != null) {
									Message message = new Message();
									message.obj = response;
									message.arg1 = aIdRequest;
									if (conn.getResponseCode() == 200) {
										if (response != null && response.isOK()) {
											message.what = WHAT_COMM_OK;
										} else if (response != null && !response.isOK()) {
											message.what = WHAT_COMM_KO;										
										}
									} else if (conn.getResponseCode() == 401) {
										message.what = WHAT_COMM_INVALID_USER;										
									} else {
										message.what = WHAT_COMM_KO;
									}
									sendReply(message, aResponseHandler, aCommCallback);
								}
							} else {
								// For a non-200 status the result is KO, unless the
								// fake_communicacion string resource is "true", in which case it
								// is OK. arg2 carries the HTTP status and obj a Response built
								// without a body.
								if (aResponseHandler != null || aCommCallback != null) {
									Message message = new Message();
									if (MoneyUtils.getInstance().getContext().getString(R.string.fake_communicacion).equalsIgnoreCase("true")) {
										message.what = WHAT_COMM_OK;
									} else {
										message.what = WHAT_COMM_KO;
									}
									message.arg1 = aIdRequest;
									message.arg2 = conn.getResponseCode();
									message.obj = new Response(conn, null);
									sendReply(message, aResponseHandler, aCommCallback);
								}
							}
						} catch (Exception ex) {
							// Exceptions are only printed; listeners get no message on this path.
							ex.printStackTrace();
							log("Error invocando comando." + ex.getMessage());
						} finally {
							// Runs on every outcome, so the progress indicator is cleared whether
							// the upload succeeds, fails or throws.
							MoneyUtils.getInstance().setProgressIcon(false);
						}
					} else {
						if (aCtx != null) {
							MoneyUtils.getInstance().showPopup(aCtx.getString(R.string.no_internet), aCtx);
						}
					}
				};
			};
			t.start();
		}
	}

	/**
	 * Unlike the other calls, this runs on the calling thread and returns its result directly. It
	 * returns a Drawable decoded from a 200 reply, or null for any other status, an exception, or
	 * no network. The caller's thread blocks for the whole exchange.
	 */
	public Drawable downloadPhoto(boolean aHighRes, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		Drawable foto = null;
		if (MoneyUtils.isNetworkAvailable(MoneyUtils.getInstance().getContext())) {
			// Shows the dialog only when called on the UI thread with a Context. The finally block
			// below clears the progress icon.
			checkAndShowClock(aCtx, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
			Person me = MoneyUtils.getInstance().getMe();
			long start = System.currentTimeMillis();
			String urlString;
			if (aHighRes) {
				urlString = URL_DOWNLOAD_PHOTO_HI_RES;
			} else {
				urlString = URL_DOWNLOAD_PHOTO_LOW_RES;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
				conn.setRequestMethod("GET"); 
				conn.setRequestProperty("Accept", "*/*");
				conn.setRequestProperty("Connection", "Keep-Alive"); 
				conn.setDoInput(true); 
				conn.setUseCaches(false); 
				if (MoneyUtils.filledString(me.getEmail()) && MoneyUtils.filledString(me.getPassword())) {
					String encodedBytes = Base64.encodeToString((me.getEmail() + ":" + me.getPassword()).getBytes(), Base64.NO_WRAP);
					conn.setRequestProperty("Authorization", "Basic " + encodedBytes);
				}
				if (conn.getResponseCode() == 200) {
					InputStream in = (InputStream)conn.getContent();
					// Drawable.createFromStream returns null when the bytes cannot be decoded, so
					// even a 200 reply can yield null.
					foto = Drawable.createFromStream(in, null);
					long end = System.currentTimeMillis();
					log("Response in " + (end - start) + " ms");
					in.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				log("Error invocando comando." + ex.getMessage());
			} finally {
				MoneyUtils.getInstance().setProgressIcon(false);
			}
		} else {
			if (aCtx != null) {
				MoneyUtils.getInstance().showPopup(aCtx.getString(R.string.no_internet), aCtx);
			}
		}
		return foto;
	}
	
	/**
	 * Phone number and area code are each optional and omitted when blank.
	 */
	public void updatePhone(String aPhone, String aAreaCode, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aPhone)) {
			parametros.put(UPDATE_PHONE_PARAMS_OUT_PHONE_NUMBER, aPhone);
		} 
		if (validString(aAreaCode)) {
			parametros.put(UPDATE_PHONE_PARAMS_OUT_AREA_CODE, aAreaCode);
		} 
		try {
			genericRequest(URL_UPDATE_PHONE, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String UPDATE_PHONE_PARAMS_OUT_PHONE_NUMBER = "phoneNumber";
	private static final String UPDATE_PHONE_PARAMS_OUT_AREA_CODE = "areaCode";
	
	/**
	 * accId is always sent. Alias, expiry date and card holder name are each sent only when not
	 * blank, so the server receives only the fields being changed.
	 */
	public void updateAccount(int aIdAccount, String alias, String aExpiryDate, String aCardHolderName, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(UPDATE_ACCOUNT_PARAMS_OUT_ACCOUNT_ID, aIdAccount + "");
		if (validString(alias)) {
			parametros.put(UPDATE_ACCOUNT_PARAMS_OUT_ALIAS, alias);
		} 
		if (validString(aExpiryDate)) {
			parametros.put(UPDATE_ACCOUNT_PARAMS_OUT_EXPIRY_DATE, aExpiryDate);
		}
		if (validString(aCardHolderName)) {
			parametros.put(UPDATE_ACCOUNT_PARAMS_OUT_CARD_HOLDER_NAME, aCardHolderName);
		}
		try {
			genericRequest(URL_UPDATE_ACCOUNT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String UPDATE_ACCOUNT_PARAMS_OUT_ACCOUNT_ID = "accId";
	private static final String UPDATE_ACCOUNT_PARAMS_OUT_ALIAS = "alias";
	private static final String UPDATE_ACCOUNT_PARAMS_OUT_EXPIRY_DATE = "expiryDate";
	private static final String UPDATE_ACCOUNT_PARAMS_OUT_CARD_HOLDER_NAME = "cardHolderName";
	
	/**
	 * Uses the public URL. CommThread still adds the Authorization header from whatever user is
	 * stored.
	 */
	public void passForgotten(String aEmail, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aEmail)) {
			parametros.put(PASS_FORGOTTEN_PARAMS_OUT_EMAIL, aEmail);
		} 
		try {
			genericRequest(URL_PASS_FORGOTTEN, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String PASS_FORGOTTEN_PARAMS_OUT_EMAIL = "eMail";
	
	/**
	 * The amount travels under the key microChargeAmount.
	 */
	public void verifyAccount(double aAmount, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(VERIFY_AMOUNT_PARAMS_OUT_AMOUNT, aAmount + "");
		try {
			genericRequest(URL_VERIFY_ACCOUNT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String VERIFY_AMOUNT_PARAMS_OUT_AMOUNT = "microChargeAmount";
	
	/**
	 * The key is written inline; it is the same "accId" that updateAccount uses.
	 */
	public void deleteAccount(int aIdAccount, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("accId", aIdAccount + "");
		try {
			genericRequest(URL_DELETE_ACCOUNT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Uses the same inline "accId" key as deleteAccount, with the updating spinner text.
	 */
	public void setDefaultAccount(int aIdAccount, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("accId", aIdAccount + "");
		try {
			genericRequest(URL_SET_DEFAULT_ACCOUNT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Sent as a GET query parameter, like every non-POST call here; a blank password is omitted.
	 */
	public void updatePassword(String aPassword, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aPassword)) {
			parametros.put(UPDATE_PASSWORD_PARAMS_OUT_PASSWORD, aPassword);
		} 
		try {
			genericRequest(URL_UPDATE_PASSWORD, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String UPDATE_PASSWORD_PARAMS_OUT_PASSWORD = "userPass";
	
	/**
	 * Packs the sign-up form into parameters and omits each blank string. Some values come from
	 * the device rather than the arguments: the carrier name from TelephonyManager, plus fixed
	 * deviceType and snDescription literals. Because its URL matches URL_REGISTER, CommThread
	 * sends this request without an Authorization header.
	 */
	public void register(String aUser, String aEmail, String aAreaCode, String aPhoneNumber, String aNickName, 
			String aPassword, String aNombre, String aApellido1, String aApellido2, Date aDateBirth, String aCity, 
			String aProvincia, SOCIAL_NETWORK_TYPE aRedSocial, String aRedSocialToken, String aSnUniqueId, 
			String aPushToken, String aCashInType, String aHardwareId, String aCanal, boolean aPreInstalled, 
			String aCampania, String aPartner, String aSource, String aMedium, String aIdForm, 
			String aOther, String aSecurityQuestion, String aSecurityAnswer, Handler aResponseHandler, 
			int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aUser)) {
			parametros.put(REGISTER_PARAMS_OUT_USER_NAME, aUser);
		} 
		if (validString(aEmail)) {
			parametros.put(REGISTER_PARAMS_OUT_EMAIL, aEmail);
		} 
		if (validString(aAreaCode)) {
			parametros.put(REGISTER_PARAMS_OUT_AREA_CODE, aAreaCode);
		} 
		if (validString(aPhoneNumber)) {
			parametros.put(REGISTER_PARAMS_OUT_PHONE_NUMBER, aPhoneNumber);
		} 
		if (validString(aNickName)) {
			parametros.put(REGISTER_PARAMS_OUT_NICK_NAME, aNickName);
		} 
		if (validString(aPassword)) {
			parametros.put(REGISTER_PARAMS_OUT_PASSWORD, aPassword);
		} 
		if (validString(aNombre)) {
			parametros.put(REGISTER_PARAMS_OUT_NAME, aNombre);
		} 
		if (validString(aApellido1)) {
			parametros.put(REGISTER_PARAMS_OUT_APELLIDO_1, aApellido1);
		} 
		if (validString(aApellido2)) {
			parametros.put(REGISTER_PARAMS_OUT_APELLIDO_2, aApellido2);
		} 
		if (validString(aHardwareId)) {
			parametros.put(REGISTER_PARAMS_OUT_HARDWARE_ID, aHardwareId);
		}
		if (validString(aCanal)) {
			parametros.put(REGISTER_PARAMS_OUT_CANAL, aCanal);
		} 
		TelephonyManager manager = (TelephonyManager)MoneyUtils.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		// An empty carrier name is omitted rather than sent.
		if (MoneyUtils.filledString(carrierName)) {
			parametros.put(REGISTER_PARAMS_OUT_OPERADOR, carrierName);
		} 
		// fgPreinstalled is always present, as "true" or "false".
		parametros.put(REGISTER_PARAMS_OUT_PREINSTALLED, aPreInstalled ? java.lang.Boolean.TRUE.toString() : java.lang.Boolean.FALSE.toString());
		if (aDateBirth != null) {
			// The date is formatted in the device's default time zone, so the calendar day sent is
			// the one that time zone assigns to aDateBirth.
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
			String fecha = formatter.format(aDateBirth);
			parametros.put(REGISTER_PARAMS_OUT_FECHA_NACIMIENTO, fecha);
		}
		if (validString(aCity)) {
			parametros.put(REGISTER_PARAMS_OUT_CITY, aCity);
		} 
		if (validString(aProvincia)) {
			parametros.put(REGISTER_PARAMS_OUT_PROVINCE, aProvincia);
		} 
		if (aRedSocial != null) {
			// red starts as "unknown" and is replaced for each of the three enum values. A null
			// network sends no snType at all.
			String red = "unknown";
			if (aRedSocial == SOCIAL_NETWORK_TYPE.FACEBOOK) {
				red = "FACEBOOK";
			} else if (aRedSocial == SOCIAL_NETWORK_TYPE.TWITTER) {
				red = "TWITTER";
			} else if (aRedSocial == SOCIAL_NETWORK_TYPE.GOOGLE) {
				red = "GOOGLEPLUS";
			}
			parametros.put(REGISTER_PARAMS_OUT_SOCIAL_NETWORK, red);
		} 
		if (validString(aRedSocialToken)) {
			parametros.put(REGISTER_PARAMS_OUT_SOCIAL_NETWORK_TOKEN, aRedSocialToken);
		} 
		if (validString(aPushToken)) {
			parametros.put(REGISTER_PARAMS_OUT_PUSH_TOKEN, aPushToken);
		}
		if (validString(aSnUniqueId)) {
			parametros.put(REGISTER_PARAMS_OUT_SOCIAL_ID_USUARIO, aSnUniqueId);
		}
		if (validString(aCashInType)) {
			parametros.put(REGISTER_PARAMS_OUT_CASHIN_TYPE, aCashInType);
		}
		if (validString(aCampania)) {
			parametros.put(REGISTER_PARAMS_OUT_CAMPAIGN, aCampania);
		}
		if (validString(aPartner)) {
			parametros.put(REGISTER_PARAMS_OUT_PARTNER, aPartner);
		}
		if (validString(aSource)) {
			parametros.put(REGISTER_PARAMS_OUT_SOURCE, aSource);
		}
		if (validString(aMedium)) {
			parametros.put(REGISTER_PARAMS_OUT_MEDIUM, aMedium);
		}
		if (validString(aIdForm)) {
			parametros.put(REGISTER_PARAMS_OUT_IDFORM, aIdForm);
		}
		if (validString(aOther)) {
			parametros.put(REGISTER_PARAMS_OUT_OTHER, aOther);
		}
		if (validString(aSecurityQuestion)) {
			parametros.put(REGISTER_PARAMS_OUT_SECURITY_QUESTION, aSecurityQuestion);
		}
		if (validString(aSecurityAnswer)) {
			parametros.put(REGISTER_PARAMS_OUT_SECURITY_ANSWER, aSecurityAnswer);
		}
		// Sent with every registration whatever aRedSocial is.
		parametros.put(REGISTER_PARAMS_OUT_SOCIAL_DESCRIPCION, "Red Facebook");
		parametros.put(REGISTER_PARAMS_OUT_DEVICE_TYPE, "And");
		try {
			genericRequest(URL_REGISTER, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String REGISTER_PARAMS_OUT_USER_NAME = "userName";
	private static final String REGISTER_PARAMS_OUT_EMAIL = "eMail";
	private static final String REGISTER_PARAMS_OUT_AREA_CODE = "areaCode";
	private static final String REGISTER_PARAMS_OUT_PHONE_NUMBER = "phoneNumber";
	private static final String REGISTER_PARAMS_OUT_NICK_NAME = "nickName";
	private static final String REGISTER_PARAMS_OUT_PASSWORD = "userPass";
	private static final String REGISTER_PARAMS_OUT_NAME = "name";
	private static final String REGISTER_PARAMS_OUT_APELLIDO_1 = "surname1";
	private static final String REGISTER_PARAMS_OUT_APELLIDO_2 = "surname2";
	private static final String REGISTER_PARAMS_OUT_FECHA_NACIMIENTO = "dateOfBirth";
	private static final String REGISTER_PARAMS_OUT_CITY = "city";
	private static final String REGISTER_PARAMS_OUT_PROVINCE = "province";
	private static final String REGISTER_PARAMS_OUT_SOCIAL_NETWORK = "snType";
	private static final String REGISTER_PARAMS_OUT_SOCIAL_NETWORK_TOKEN = "snSessionToken";
	private static final String REGISTER_PARAMS_OUT_SOCIAL_ID_USUARIO = "snUniqueId";
	private static final String REGISTER_PARAMS_OUT_PUSH_TOKEN = "pushToken";
	private static final String REGISTER_PARAMS_OUT_CASHIN_TYPE = "cashInType";
	private static final String REGISTER_PARAMS_OUT_DEVICE_TYPE = "deviceType";
	private static final String REGISTER_PARAMS_OUT_SOCIAL_APP_TOKEN = "appToken";
	private static final String REGISTER_PARAMS_OUT_SOCIAL_DESCRIPCION = "snDescription";
	private static final String REGISTER_PARAMS_OUT_HARDWARE_ID = "hardwareId";
	private static final String REGISTER_PARAMS_OUT_CANAL = "canal";
	private static final String REGISTER_PARAMS_OUT_OPERADOR = "operador";
	private static final String REGISTER_PARAMS_OUT_PREINSTALLED = "fgPreinstalled";
	private static final String REGISTER_PARAMS_OUT_CAMPAIGN = "campaign";
	private static final String REGISTER_PARAMS_OUT_PARTNER = "partner";
	private static final String REGISTER_PARAMS_OUT_SOURCE = "source";
	private static final String REGISTER_PARAMS_OUT_MEDIUM = "medium";
	private static final String REGISTER_PARAMS_OUT_IDFORM = "idForm";
	private static final String REGISTER_PARAMS_OUT_OTHER = "other";
	private static final String REGISTER_PARAMS_OUT_SECURITY_QUESTION = "securityQuestion";
	private static final String REGISTER_PARAMS_OUT_SECURITY_ANSWER = "securityAnswer";
	
	/**
	 * automaticCashOut is always sent as "true" or "false"; IBAN and owner are sent only when not
	 * blank.
	 */
	public void setBankAccount(String aIbanCode, String aOwner, boolean aAutomaticCashout, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aIbanCode)) {
			parametros.put(SET_BANK_ACCOUNT_PARAMS_OUT_IBAN, aIbanCode);
		} 
		if (validString(aOwner)) {
			parametros.put(SET_BANK_ACCOUNT_PARAMS_OUT_OWNER, aOwner);
		} 
		parametros.put(SET_BANK_ACCOUNT_PARAMS_OUT_AUTOMATIC_CASHOUT, aAutomaticCashout ? java.lang.Boolean.TRUE.toString() : java.lang.Boolean.FALSE.toString());
		try {
			genericRequest(URL_SET_BANK_ACCOUNT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String SET_BANK_ACCOUNT_PARAMS_OUT_IBAN = "ibanCode";
	private static final String SET_BANK_ACCOUNT_PARAMS_OUT_OWNER = "accOwner";
	private static final String SET_BANK_ACCOUNT_PARAMS_OUT_AUTOMATIC_CASHOUT = "automaticCashOut";
	
	/**
	 * Reuses the register key names, so the server sees the same field names as at sign-up. Each
	 * value is optional and omitted when blank or null.
	 */
	public void updateUserInfo(String aNombre, String aApellido1, String aApellido2, Date aDateBirth, String aCity,
			String aNickName, String aPushToken, String aCashInType, String aDni, String aProvincia, Handler aResponseHandler, 
			int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aNombre)) {
			parametros.put(REGISTER_PARAMS_OUT_NAME, aNombre);
		} 
		if (validString(aApellido1)) {
			parametros.put(REGISTER_PARAMS_OUT_APELLIDO_1, aApellido1);
		} 
		if (validString(aApellido2)) {
			parametros.put(REGISTER_PARAMS_OUT_APELLIDO_2, aApellido2);
		} 
		if (aDateBirth != null) {
			SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE);
			String fecha = formatter.format(aDateBirth);
			parametros.put(REGISTER_PARAMS_OUT_FECHA_NACIMIENTO, fecha);
		}
		if (validString(aCity)) {
			parametros.put(REGISTER_PARAMS_OUT_CITY, aCity);
		} 
		if (validString(aProvincia)) {
			parametros.put(REGISTER_PARAMS_OUT_PROVINCE, aProvincia);
		} 
		if (validString(aNickName)) {
			parametros.put(REGISTER_PARAMS_OUT_NICK_NAME, aNickName);
		} 
		if (validString(aPushToken)) {
			parametros.put(REGISTER_PARAMS_OUT_PUSH_TOKEN, aPushToken);
		} 
		if (validString(aCashInType)) {
			parametros.put(REGISTER_PARAMS_OUT_CASHIN_TYPE, aCashInType);
		}
		// A document number is always labelled with ipfType "A".
		if (validString(aDni)) {
			parametros.put(REGISTER_PARAMS_OUT_IPF, aDni);
			parametros.put(REGISTER_PARAMS_OUT_IPF_TYPE, "A");
		}
		// Overwrites any pushToken put above with the one stored in MoneyUtils. If that token is
		// null, the entry holds null, which the GET builder skips, so aPushToken is not sent
		// either.
		parametros.put(REGISTER_PARAMS_OUT_PUSH_TOKEN, MoneyUtils.getInstance().getPushToken());
		try {
			genericRequest(URL_UPDATE_USER, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_actualizando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String REGISTER_PARAMS_OUT_IPF_TYPE = "ipfType";
	private static final String REGISTER_PARAMS_OUT_IPF = "ipf";
	
	/**
	 * Shows an AlertDialog titled with the app name, with one accept button that only closes it.
	 * The text is the Response's user-facing error, or the generic communication error when that
	 * is null. Objects that are not a Response are ignored, and any failure to build or show the
	 * dialog is swallowed.
	 */
	public void showToastError(Context aCtx, Object obj) {
		if (obj instanceof Response) {
			Response response = (Response)obj;
			String mensajeError = aCtx.getString(R.string.api_rest_error_comm);
			if (response.getErrorToUser() != null) {
				mensajeError = response.getErrorToUser();
			}
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(aCtx)
				.setTitle(aCtx.getString(R.string.app_name))
				.setMessage(mensajeError)
				.setPositiveButton(aCtx.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			} catch (Exception ex) {
	
			}
		}
	}
	
	/**
	 * The network type string is sent as snType when not blank.
	 */
	public void getSnFriendList(String aSnType, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aSnType)) {
			parametros.put(GET_SN_FRIEND_LIST_PARAMS_OUT_TYPE, aSnType);
		} 
		try {
			genericRequest(URL_GET_SN_FRIEND_LIST, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String GET_SN_FRIEND_LIST_PARAMS_OUT_TYPE = "snType";

	/**
	 * Every field is optional. A call with all values blank sends only the common parameters that
	 * CommThread adds.
	 */
	public void addSnUser(String aContactCode, String aContactDetail, String phoneNumber,
			String areaCode, String contactType, String aSnSessionToken, String aDescription, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aContactCode)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_CONTACT_CODE, aContactCode);
		} 
		if (validString(aContactDetail)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_CONTACT_DETAIL, aContactDetail);
		} 
		if (validString(phoneNumber)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_PHONE_NUMBER, phoneNumber);
		} 
		if (validString(areaCode)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_AREA_CODE, areaCode);
		}
		if (validString(contactType)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_CONTACT_TYPE, contactType);
		} 
		if (validString(aSnSessionToken)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_SESSION_TOKEN, aSnSessionToken);
		} 
		if (validString(aDescription)) {
			parametros.put(ADD_SN_USER_PARAMS_OUT_DESCRIPTION, aDescription);
		} 
		try {
			genericRequest(URL_ADD_SN_USER, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String ADD_SN_USER_PARAMS_OUT_SESSION_TOKEN = "snSessionToken";
	private static final String ADD_SN_USER_PARAMS_OUT_DESCRIPTION = "snDescripcion";
	private static final String ADD_SN_USER_PARAMS_OUT_CONTACT_CODE = "contactCode";
	private static final String ADD_SN_USER_PARAMS_OUT_CONTACT_DETAIL = "contactDetail";
	private static final String ADD_SN_USER_PARAMS_OUT_PHONE_NUMBER = "phoneNumber";
	private static final String ADD_SN_USER_PARAMS_OUT_AREA_CODE = "areaCode";
	private static final String ADD_SN_USER_PARAMS_OUT_CONTACT_TYPE = "contactType";
	
	/**
	 * Block and unblock send the same idUser key and differ only in the endpoint.
	 */
	public void blockYaapContact(String aIdUser, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aIdUser)) {
			parametros.put(BLOCK_YAAP_CONTACT_PARAMS_OUT_ID_USER, aIdUser);
		} 
		try {
			genericRequest(URL_BLOCK_YAAP_CONTACT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String BLOCK_YAAP_CONTACT_PARAMS_OUT_ID_USER = "idUser";
	
	public void unBlockYaapContact(String aIdUser, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aIdUser)) {
			parametros.put(UNBLOCK_YAAP_CONTACT_PARAMS_OUT_ID_USER, aIdUser);
		} 
		try {
			genericRequest(URL_UNBLOCK_YAAP_CONTACT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String UNBLOCK_YAAP_CONTACT_PARAMS_OUT_ID_USER = "idUser";
	
	/**
	 * The code is sent as typed; a blank code is omitted, so the server sees no otp parameter.
	 */
	public void validateOTP(String aOtp, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aOtp)) {
			parametros.put(OTP_PARAMS_OUT_OTP, aOtp);
		} 
		try {
			genericRequest(URL_VALIDATE_OTP, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String OTP_PARAMS_OUT_OTP = "otp";
	
	/**
	 * The pending id is always sent as sendMoneyPendingId.
	 */
	public void startSendMoneyPending(int aSendMoneyPendingId, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(START_SEND_MONEY_PENDING_PARAMS_OUT_ID, aSendMoneyPendingId + "");
		try {
			genericRequest(URL_START_SEND_MONEY_PENDING, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String START_SEND_MONEY_PENDING_PARAMS_OUT_ID = "sendMoneyPendingId";
	
	/**
	 * requestId is always sent; message only when not blank.
	 */
	public void cancelRecievedRequest(int aRequestId, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(CANCEL_RECEIVED_REQUEST_PARAMS_OUT_ID, aRequestId + "");
		if (validString(aMessage)) {
			parametros.put(CANCEL_RECEIVED_REQUEST_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_CANCEL_RECEIVED_REQUEST, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String CANCEL_RECEIVED_REQUEST_PARAMS_OUT_ID = "requestId";
	private static final String CANCEL_RECEIVED_REQUEST_PARAMS_OUT_MESSAGE = "message";
	
	/**
	 * Stores aRequestId in MoneyUtils as shared state before the request starts, so it stays set
	 * even if the request later fails or times out. The same value is sent as eachRequestId.
	 */
	public void acceptRecievedRequest(int aRequestId, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		MoneyUtils.getInstance().setEachRequestId(aRequestId);
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(ACCEPT_REQUEST_RECEIVED_PARAMS_OUT_ID, aRequestId + "");
		try {
			genericRequest(URL_ACCEPT_REQUEST_RECEIVED, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String ACCEPT_REQUEST_RECEIVED_PARAMS_OUT_ID = "eachRequestId";
	
	/**
	 * notificationId is always sent; message only when not blank.
	 */
	public void repeatNotification(int aNotificationId, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(REPEAT_NOTIFICATION_PARAMS_OUT_NOTIFICATION_ID, aNotificationId + "");
		if (validString(aMessage)) {
			parametros.put(REPEAT_NOTIFICATION_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_REPEAT_NOTIFICATION, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String REPEAT_NOTIFICATION_PARAMS_OUT_NOTIFICATION_ID = "notificationId";
	private static final String REPEAT_NOTIFICATION_PARAMS_OUT_MESSAGE = "message";
	
	/**
	 * The notification id is sent under the key requestId.
	 */
	public void cancelSentRequest(int aNotificationId, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(CANCEL_SENT_REQUEST_PARAMS_OUT_NOTIFICATION_ID, aNotificationId + "");
		if (validString(aMessage)) {
			parametros.put(CANCEL_SENT_REQUEST_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_CANCEL_SENT_REQUEST, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String CANCEL_SENT_REQUEST_PARAMS_OUT_NOTIFICATION_ID = "requestId";
	private static final String CANCEL_SENT_REQUEST_PARAMS_OUT_MESSAGE = "message";
	
	public void cancelUser(Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		try {
			genericRequest(URL_CANCEL_USER, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * -1 omits the user id; the session token is omitted when blank.
	 */
	public void updateSnUser(long aSnUserId, String snSessionToken, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (aSnUserId != -1) {
			parametros.put(UPDATE_SN_USER_PARAMS_OUT_SN_USER_ID, aSnUserId + "");
		} 
		if (validString(snSessionToken)) {
			parametros.put(UPDATE_SN_USER_PARAMS_OUT_SN_SESSION_TOKEN, snSessionToken);
		} 
		try {
			genericRequest(URL_UPDATE_SN_USER, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String UPDATE_SN_USER_PARAMS_OUT_SN_USER_ID = "snUserId";
	private static final String UPDATE_SN_USER_PARAMS_OUT_SN_SESSION_TOKEN = "snSessionToken";

	/**
	 * targetUserId, amount and amountFee are always sent. aEachRequestId is omitted only when it
	 * is exactly -1, and each optional string is omitted when blank.
	 */
	public void acceptRequestMoneyDo(int aIdYaap, String aExpiryDate, String aExpiryDateDest, 
			double aAmount, double aAmountFee, String aTipoCashin, String aTokenId, int aEachRequestId, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_TARGET_USER_ID, aIdYaap + "");
		if (validString(aExpiryDate)) {
			parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_EXPIRY_DATE, aExpiryDate);
		}
		if (validString(aExpiryDateDest)) {
			parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_EXPIRY_DATE_DEST, aExpiryDateDest);
		}
		parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_AMOUNT, aAmount + "");
		parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_AMOUNT_FEE, aAmountFee + "");
		if (validString(aTipoCashin)) {
			parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_TYPE_CASHIN, aTipoCashin);
		}
		if (validString(aTokenId)) {
			parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_TOKEN_ID, aTokenId);
		}
		if (validString(aMessage)) {
			parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_MESSAGE, aMessage);
		}
		if (aEachRequestId != -1) {
			parametros.put(ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_REQUEST_ID, aEachRequestId + "");
		}
		try {
			genericRequest(URL_ACCEPT_REQUEST_MONEY_DO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_EXPIRY_DATE = "expiryDate";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_EXPIRY_DATE_DEST = "expiryDateDest";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_TARGET_USER_ID = "targetUserId";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_AMOUNT = "amount";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_AMOUNT_FEE = "amountFee";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_TYPE_CASHIN = "typeCashIn";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_TOKEN_ID = "tokenId";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_MESSAGE = "message";
	private static final String ACCEPT_REQUEST_MONEY_DO_PARAMS_OUT_REQUEST_ID = "eachRequestId";
	
	/**
	 * Addresses the recipient by contact type plus a code or phone number, each optional. The
	 * amount is always sent.
	 */
	public void sendMoneyInducido(String aContactType, String aContactCode, String aAreaCode, String aPhoneNumber, String aContactDetail, double aAmount, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aContactType)) {
			parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_CONTACT_TYPE, aContactType);
		}
		if (validString(aContactCode)) {
			parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_CONTACT_CODE, aContactCode);
		}
		if (validString(aAreaCode)) {
			parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_AREA_CODE, aAreaCode);
		}
		if (validString(aPhoneNumber)) {
			parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_PHONE_NUMBER, aPhoneNumber);
		}
		if (validString(aContactDetail)) {
			parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_CONTACT_DETAIL, aContactDetail);
		}
		parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_AMOUNT, aAmount + "");
		if (validString(aMessage)) {
			parametros.put(SEND_MONEY_INDUCIDO_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_SEND_MONEY_INDUCIDO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
		
	}
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_AREA_CODE = "areaCode";
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_PHONE_NUMBER = "phoneNumber";
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_CONTACT_CODE = "contactCode";
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_CONTACT_TYPE = "contactType";
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_AMOUNT = "amount";
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_CONTACT_DETAIL = "contactDetail";
	private static final String SEND_MONEY_INDUCIDO_PARAMS_OUT_MESSAGE = "message";
	
	/**
	 * Reads the recipient fields from aContact, which must not be null, and omits each field that
	 * is blank. Amount is always present; cash-in type, token and message are optional.
	 */
	public void sendMoneyFee(CoInfo aContact, double aAmount, String aTipoCashin, String aTokenId, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aContact.getContactType())) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, aContact.getContactType());
		}
		if (validString(aContact.getAreaCode())) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE, aContact.getAreaCode());
		}
		if (validString(aContact.getContactCode())) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, aContact.getContactCode());
		}
		if (validString(aContact.getPhoneNumber())) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER, aContact.getPhoneNumber());
		}
		if (validString(aContact.getContactDetail())) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_DETAIL, aContact.getContactDetail());
		}
		parametros.put(SEND_MONEY_FEE_PARAMS_OUT_AMOUNT, aAmount + "");
		if (validString(aTipoCashin)) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_TYPE_CASHIN, aTipoCashin);
		}
		if (validString(aTokenId)) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_TOKEN_ID, aTokenId);
		}
		if (validString(aMessage)) {
			parametros.put(SEND_MONEY_FEE_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_SEND_MONEY_FEE, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
		
	}
	private static final String SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE = "areaCode";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER = "phoneNumber";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE = "contactCode";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE = "contactType";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_AMOUNT = "amount";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_CONTACT_DETAIL = "contactDetail";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_MESSAGE = "message";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_TOKEN_ID = "tokenId";
	private static final String SEND_MONEY_FEE_PARAMS_OUT_TYPE_CASHIN = "typeCashIn";
	
	/**
	 * The foundation id goes under idContact and the message under texto.
	 */
	public void sendMoneyContactFee(int aIdFoundation, double aAmount, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(SEND_MONEY_CONTACT_FEE_PARAMS_OUT_ID_FOUNDATION, aIdFoundation + "");
		parametros.put(SEND_MONEY_CONTACT_FEE_PARAMS_OUT_AMOUNT, aAmount + "");
		if (validString(aMessage)) {
			parametros.put(SEND_MONEY_CONTACT_FEE_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_SEND_MONEY_CONTACT_FEE, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
		
	}
	private static final String SEND_MONEY_CONTACT_FEE_PARAMS_OUT_ID_FOUNDATION = "idContact";
	private static final String SEND_MONEY_CONTACT_FEE_PARAMS_OUT_MESSAGE = "texto";
	private static final String SEND_MONEY_CONTACT_FEE_PARAMS_OUT_AMOUNT = "amount";
	
	/**
	 * Both fees are always sent, as amountInFee and amountOutFee, next to the amount.
	 */
	public void sendMoneyContactDo(int aIdFoundation, double aAmount, String aMessage, String aAccOwner, double aInFee, double aOutFee, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(SEND_MONEY_CONTACT_DO_PARAMS_OUT_ID_FOUNDATION, aIdFoundation + "");
		parametros.put(SEND_MONEY_CONTACT_DO_PARAMS_OUT_AMOUNT, aAmount + "");
		parametros.put(SEND_MONEY_CONTACT_DO_PARAMS_OUT_AMOUNT_IN_FEE, aInFee + "");
		parametros.put(SEND_MONEY_CONTACT_DO_PARAMS_OUT_AMOUNT_OUT_FEE, aOutFee + "");
		if (validString(aMessage)) {
			parametros.put(SEND_MONEY_CONTACT_DO_PARAMS_OUT_MESSAGE, aMessage);
		} 
		if (validString(aAccOwner)) {
			parametros.put(SEND_MONEY_CONTACT_DO_PARAMS_OUT_ACC_OWNER, aAccOwner);
		} 
		try {
			genericRequest(URL_SEND_MONEY_CONTACT_DO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
		
	}
	private static final String SEND_MONEY_CONTACT_DO_PARAMS_OUT_ID_FOUNDATION = "idContact";
	private static final String SEND_MONEY_CONTACT_DO_PARAMS_OUT_MESSAGE = "texto";
	private static final String SEND_MONEY_CONTACT_DO_PARAMS_OUT_AMOUNT = "amount";
	private static final String SEND_MONEY_CONTACT_DO_PARAMS_OUT_ACC_OWNER = "accOwner";
	private static final String SEND_MONEY_CONTACT_DO_PARAMS_OUT_AMOUNT_IN_FEE = "amountInFee";
	private static final String SEND_MONEY_CONTACT_DO_PARAMS_OUT_AMOUNT_OUT_FEE = "amountOutFee";
	

	/**
	 * Builds the JSON on the calling thread, unlike invite, and POSTs one object {message,
	 * totalAmount, contacts:[…]}. Each contact uses the same identity order as invite and also
	 * carries amount = aAmountPerUser. The total is sent as given and not recomputed: 3 contacts
	 * at 5.0 with aTotalAmount 20.0 still send 20.0.
	 */
	public void requestMoney(List<Person> aContactos, String aMessage, double aAmountPerUser, double aTotalAmount, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		try {
			HashMap<String, String> parametros = new HashMap<String, String>();
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value leaves the key out, so a null message drops the
			// field.
			json.put("message", aMessage);
			// A NaN or infinite total makes put throw; the catch below logs it and no request is
			// sent.
			json.put("totalAmount", aTotalAmount);
			JSONArray contacts = new JSONArray();
			json.put("contacts", contacts);
			for (Person persona : aContactos) {
				JSONObject jsonPerson = new JSONObject();
				contacts.put(jsonPerson);
				if (persona.getIdYaap() != null) {
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "YAAP");
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getIdYaap());
				} else if (persona.getIdSocialTW() != null) {
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "TWITTER");
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getIdSocialTW());
				} else if (persona.getIdSocialFB() != null) {
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "FACEBOOK");
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getIdSocialFB());
				} else if (persona.getType() == Person.TYPE.AGENDA 
						&& MoneyUtils.filledString(persona.getTypeEmailOrPhoneChoosenToSendNoYaap())
						&& MoneyUtils.filledString(persona.getEmailOrPhoneChoosenToSendNoYaap())){
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, persona.getTypeEmailOrPhoneChoosenToSendNoYaap());
					if (persona.getTypeEmailOrPhoneChoosenToSendNoYaap().equals("PHONE")) {
						jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE, "+34");
						jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER, persona.getEmailOrPhoneChoosenToSendNoYaap());
					} else if (persona.getTypeEmailOrPhoneChoosenToSendNoYaap().equals("EMAIL")) {
						jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getEmailOrPhoneChoosenToSendNoYaap());
					}
				}
				else if (persona.getListPhoneNumber().size() > 0) {
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "PHONE");							
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_AREA_CODE, "+34");
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_PHONE_NUMBER, persona.getListPhoneNumber().get(0));
				} else if (persona.getListEmail().size() > 0) {
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_TYPE, "EMAIL");
					jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_CODE, persona.getListEmail().get(0));
				}
				jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_CONTACT_DETAIL, persona.getName() + " " + (persona.getMiddleName() != null ? persona.getMiddleName() : ""));						
				jsonPerson.put(SEND_MONEY_FEE_PARAMS_OUT_AMOUNT, aAmountPerUser );
			}
			// As in invite, only the value is sent; the body is the whole JSON object.
			parametros.put("No importa porque es post y no se pondra", json.toString());
			genericRequest(URL_REQUEST_MONEY, parametros, true, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	
	/**
	 * -1 omits either token. For example, (-1, 42) sends only notificationId=42, and (-1, -1)
	 * sends neither.
	 */
	public void getNotificationList(long aTokenDateTime, int aTokenNotificationId, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (aTokenDateTime != -1) {
			parametros.put(GET_NOTIFICATION_LIST_PARAMS_OUT_DATE_TIME, aTokenDateTime + "");
		} 
		if (aTokenNotificationId != -1) {
			parametros.put(GET_NOTIFICATION_LIST_PARAMS_OUT_NOTIFICATION_ID, aTokenNotificationId + "");
		} 
		try {
			genericRequest(URL_GET_NOTIFICATION_LIST, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_cargando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String GET_NOTIFICATION_LIST_PARAMS_OUT_DATE_TIME = "dateTime";
	private static final String GET_NOTIFICATION_LIST_PARAMS_OUT_NOTIFICATION_ID = "notificationId";

	/**
	 * idYaap, amount and amountFee are always present; the optional strings are omitted when
	 * blank.
	 */
	public void sendMoneyDo(int aIdYaap, String aExpiryDate, String aExpiryDateDest, double aAmount, double aAmountFee, String aTokenId,
								String aTypeCashIn, String aMessage, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put(SEND_MONEY_DO_PARAMS_OUT_ID_YAAP, aIdYaap + "");
		if (validString(aExpiryDate)) {
			parametros.put(SEND_MONEY_DO_PARAMS_OUT_EXPIRY_DATE, aExpiryDate);
		}
		if (validString(aExpiryDateDest)) {
			parametros.put(SEND_MONEY_DO_PARAMS_OUT_EXPIRY_DATE_DEST, aExpiryDateDest);
		}
		parametros.put(SEND_MONEY_DO_PARAMS_OUT_AMOUNT, aAmount + "");
		parametros.put(SEND_MONEY_DO_PARAMS_OUT_AMOUNT_FEE, aAmountFee + "");
		if (validString(aTokenId)) {
			parametros.put(SEND_MONEY_DO_PARAMS_OUT_TOKEN_ID, aTokenId);
		}
		if (validString(aTypeCashIn)) {
			parametros.put(SEND_MONEY_DO_PARAMS_OUT_TYPE_CASHIN, aTypeCashIn);
		}
		if (validString(aMessage)) {
			parametros.put(SEND_MONEY_DO_PARAMS_OUT_MESSAGE, aMessage);
		} 
		try {
			genericRequest(URL_SEND_MONEY_DO, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String SEND_MONEY_DO_PARAMS_OUT_EXPIRY_DATE = "expiryDate";
	private static final String SEND_MONEY_DO_PARAMS_OUT_EXPIRY_DATE_DEST = "expiryDateDest";
	private static final String SEND_MONEY_DO_PARAMS_OUT_ID_YAAP = "idYaap";
	private static final String SEND_MONEY_DO_PARAMS_OUT_AMOUNT = "amount";
	private static final String SEND_MONEY_DO_PARAMS_OUT_AMOUNT_FEE = "amountFee";
	private static final String SEND_MONEY_DO_PARAMS_OUT_TOKEN_ID = "tokenId";
	private static final String SEND_MONEY_DO_PARAMS_OUT_TYPE_CASHIN = "typeCashIn";
	private static final String SEND_MONEY_DO_PARAMS_OUT_MESSAGE = "message";
	
	/**
	 * The notification id is a String here and travels as idInbox.
	 */
	public void replySendMoneyReceived(String aMessage, String aNotificationId, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aMessage)) {
			parametros.put(REPLY_SEND_MONEY_RECEIVED_PARAMS_OUT_MESSAGE, aMessage);
		} 
		if (validString(aNotificationId)) {
			parametros.put(REPLY_SEND_MONEY_RECEIVED_PARAMS_OUT_ID_INBOX, aNotificationId);
		} 
		try {
			genericRequest(URL_REPLY_SEND_MONEY_RECEIVED, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String REPLY_SEND_MONEY_RECEIVED_PARAMS_OUT_MESSAGE = "message";
	private static final String REPLY_SEND_MONEY_RECEIVED_PARAMS_OUT_ID_INBOX = "idInbox";
	
	/**
	 * Card fields travel as GET query parameters, like every non-POST call here, each omitted when
	 * blank. defaultAccount is always "true" or "false".
	 */
	public void addAccount(String aAlias, String aAccPan, String aExpiryDate, String aCVV, boolean aDefault, String aCardHolderName, Handler aResponseHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		if (validString(aAlias)) {
			parametros.put(ADD_ACCOUNT_PARAMS_OUT_ALIAS, aAlias);
		} 
		if (validString(aAccPan)) {
			parametros.put(ADD_ACCOUNT_PARAMS_OUT_ACC_PAN, aAccPan);
		} 
		if (validString(aExpiryDate)) {
			parametros.put(ADD_ACCOUNT_PARAMS_OUT_EXPIRY_DATE, aExpiryDate);
		} 
		if (validString(aCVV)) {
			parametros.put(ADD_ACCOUNT_PARAMS_OUT_CVV2, aCVV);
		} 
		if (validString(aCardHolderName)) {
			parametros.put(ADD_ACCOUNT_PARAMS_OUT_CARD_HOLDER_NAME, aCardHolderName);
		} 
		parametros.put(ADD_ACCOUNT_PARAMS_OUT_DEFAULT_ACCOUNT, Boolean.toString(aDefault));
		try {
			genericRequest(URL_ADD_ACCOUNT, parametros, false, aResponseHandler, aIdRequest, aCtx, aCommCallback, MoneyUtils.getInstance().getString(R.string.spinning_procesando));
		} catch (Exception ex) {
			LogMgr.getInstance().error("Error de peticion." + ex.getMessage(), ex);
		}
	}
	private static final String ADD_ACCOUNT_PARAMS_OUT_ALIAS = "alias";
	private static final String ADD_ACCOUNT_PARAMS_OUT_ACC_PAN = "accPan";
	private static final String ADD_ACCOUNT_PARAMS_OUT_EXPIRY_DATE = "expiryDate";
	private static final String ADD_ACCOUNT_PARAMS_OUT_CARD_HOLDER_NAME = "cardHolderName";
	private static final String ADD_ACCOUNT_PARAMS_OUT_CVV2 = "cvv2";
	private static final String ADD_ACCOUNT_PARAMS_OUT_DEFAULT_ACCOUNT = "defaultAccount";
	
	/**
	 * The body is empty, so every log(…) call in this class writes nothing unless a subclass
	 * overrides it.
	 */
	protected void log(String aMessage) {
	}
	
	/**
	 * True for WHAT_COMM_OK, or for any message at all while MoneyUtils reports fake
	 * communications, so under that flag even timeouts count as valid.
	 */
	public boolean isValidResponse(Message aMessage) {
		boolean retorno = false;
		if (aMessage.what == WHAT_COMM_OK || MoneyUtils.getInstance().isFakeCommunications()) {
			retorno = true;
		} 
		return retorno;
	}

	/**
	 * Reads the fake_otp string resource; "true" in any letter case enables it.
	 */
	public boolean isFakeOtp() {
		boolean retorno = false;
		if (MoneyUtils.getInstance().getString(R.string.fake_otp).equalsIgnoreCase("true")) {
			retorno = true;
		} 
		return retorno;
	}
	
	/**
	 * Shows the progress dialog only when called on the UI thread with a Context. From background
	 * threads such as uploadPhoto, invite or the local agenda lookup it does nothing.
	 */
	protected void checkAndShowClock(Context aCtx, String aMessage) {
		if (MoneyUtils.isUIThread() && aCtx != null) {
			if (aCtx != null) {
				MoneyUtils.getInstance().showProgressDialog(aMessage, aCtx);
			}
		}
	}
	
	/**
	 * Synchronous GET of any URL with the user's Basic credentials, read into memory in 4 KB
	 * chunks. It returns the bytes for a 200 reply and null for any other status or any exception,
	 * which is swallowed. Both streams are closed in finally, and close errors are ignored.
	 */
	public byte[] getURLResource(String aUrl) {
		byte[] retorno = null;
		Person me = MoneyUtils.getInstance().getMe();
		ByteArrayOutputStream out = null;
		InputStream in = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(aUrl).openConnection();
			conn.setRequestMethod("GET"); 
			conn.setRequestProperty("Accept", "*/*");
			if (MoneyUtils.filledString(me.getEmail()) && MoneyUtils.filledString(me.getPassword())) {
				String encodedBytes = Base64.encodeToString((me.getEmail() + ":" + me.getPassword()).getBytes(), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", "Basic " + encodedBytes);
			}
			if (conn.getResponseCode() == 200) {
				out = new ByteArrayOutputStream();
				in = conn.getInputStream();
				byte[] buffer = new byte[4096];
				int leido, total = 0;
				while ((leido = in.read(buffer)) != -1) {
					out.write(buffer, 0, leido);
					total+= leido;
				}
				retorno = out.toByteArray();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {}
		}
		return retorno;
	}

	/**
	 * Shared entry point for the request methods. With no network it only shows a popup (when aCtx
	 * is given), and no message reaches the listeners. Otherwise it shows the progress dialog,
	 * then starts the worker and its watchdog; the watchdog gets the worker so it can read and
	 * clear its active flag. It returns at once. aParametros must map String keys to String
	 * values, because CommThread casts both.
	 */
	protected void genericRequest(String aUrlComando, Map aParametros, boolean aPost, Handler aHandler, int aIdRequest, Context aCtx, ICommCallback aCommCallback, String aMessage) {
		if (MoneyUtils.isNetworkAvailable(MoneyUtils.getInstance().getContext())) {
			checkAndShowClock(aCtx, aMessage);
			CommThread t = new CommThread(aHandler, aUrlComando, aParametros, aPost, aIdRequest, aCtx, aCommCallback);
			TimeoutThread timeoutThread = new TimeoutThread(t, aHandler, aCtx, aCommCallback, aIdRequest);
			t.start();
			timeoutThread.start();
		} else {
			if (aCtx != null) {
				MoneyUtils.getInstance().showPopup(aCtx.getString(R.string.no_internet), aCtx);
			}
		}
	}
	
	/**
	 * Sends a bare WHAT_COMM_KO with no arg1 or obj, so the receiver cannot tell from the message
	 * which request failed.
	 */
	protected void error(String aMessage, Handler aHandler) {
		if (aHandler != null) {
			Message message = aHandler.obtainMessage(WHAT_COMM_KO);
			aHandler.sendMessage(message);
		}
	}

	/**
	 * Runs one HTTP exchange per instance. myActive starts true and is cleared in finally or by
	 * TimeoutThread. A result is dispatched only while the flag is still true, which keeps a late
	 * reply from following a timeout message.
	 */
	public class CommThread extends Thread {
		
		private Handler myHandler;
		private String myUrlComando;
		/**
		 * Raw Map of String keys to String values, as built by the request methods. For POST, only
		 * its values are used.
		 */
		private Map myParametros;
		private boolean myPost;
		private Context myContext;
		/**
		 * Read and written by both this thread and its TimeoutThread; it is the only state the two
		 * share.
		 */
		private boolean myActive;
		private int myIdRequest;
		private ICommCallback myCommCallback;

		public CommThread(Handler aHandler, String aUrlComando, Map aParametros, boolean aPost, int aIdRequest, Context aCtx, ICommCallback aCommCallback) {
			myHandler = aHandler;
			myUrlComando = aUrlComando;
			myParametros = aParametros;
			myPost = aPost;
			myContext = aCtx;
			myActive = true;
			myIdRequest = aIdRequest;
			myCommCallback = aCommCallback;
		}
		
		public boolean isActive() {
			return myActive;
		}

		public void setActive(boolean myActive) {
			this.myActive = myActive;
		}
		
		/**
		 * Sends the same Message object to the handler and to the callback. Exceptions from either
		 * are logged, so one failing listener does not stop the other from being called.
		 */
		public void dispatchResponse(Message aMessage) {
			if (myHandler != null) {
				try {
					myHandler.sendMessage(aMessage);
				} catch (Exception ex) {
					LogMgr.getInstance().error("Error sending message to handler", ex);
				}
			}
			if (myCommCallback != null) {
				try {
					myCommCallback.onResult(aMessage);
				} catch (Exception ex) {
					LogMgr.getInstance().error("Error on comm callback", ex);
				}
			}
		}

		/**
		 * True when at least one listener exists; with none, the reply is read and logged but no
		 * Message is built.
		 */
		protected boolean hayListener() {
			return myHandler != null || myCommCallback != null;
		}
		
		/**
		 * Encodes the parameters, opens the connection, sets method and headers, writes any POST
		 * body, reads the status, then turns the reply into one Message. The current user and the
		 * IMEI are read once, at the start.
		 */
		public void run() {
			super.run();
			Person me = MoneyUtils.getInstance().getMe();
			StringBuffer answer = new StringBuffer();
			long start = System.currentTimeMillis();
			String peticion = "";
			String urlString = myUrlComando;
			int intento = 0;
			String imei = MoneyUtils.getImei(MoneyUtils.getInstance().getContext());
				try {
					char separadorParams = '?';
					char separadorParams2 = '&';
					String data = "";
					// POST joins the values with "&" and no URL encoding. The callers here always
					// pass a single JSON value, so the body is exactly that JSON.
					if (myPost) {
						// POST bodies carry only the values; the map keys are ignored
						if (myParametros != null) {
							Iterator it = myParametros.keySet().iterator();
							while (it.hasNext()) {
								String key = (String)it.next();
								String value = (String)myParametros.get(key);
								if (data.length() > 0) {
									data += "&";
								}
								data += value;
								log(key + "=" + value);
							}
						}
					} else {
						// GET turns each non-null entry into key=value, encoded with the
						// one-argument URLEncoder.encode (platform default charset), then appends
						// language, device id and push token. Example: {accId=7} with language es
						// gives ?accId=7&codIdioma=es&deviceId=<imei>&pushToken=<token>. HashMap
						// iteration decides the order of the caller's pairs.
						if (myParametros != null) {
							Iterator it = myParametros.keySet().iterator();
							while (it.hasNext()) {
								String key = (String)it.next();
								if (myParametros.get(key) != null) {
									String value = (String)myParametros.get(key);
									if (data.length() == 0) {
										data += separadorParams;
									} else {
										data += separadorParams2;
									}
									data += URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
								}
							}
							// Picks ? or & depending on whether any caller pair was written, so an
							// empty map still yields a query that starts with ?.
							if (data.length() == 0) {
								data += separadorParams;
							} else {
								data += separadorParams2;
							}
							data += URLEncoder.encode("codIdioma") + "="+URLEncoder.encode(Locale.getDefault().getLanguage());
							data += "&";
							data += URLEncoder.encode("deviceId") + "=" + URLEncoder.encode(imei);
							if (MoneyUtils.getInstance().getPushToken() != null) {
								data += "&";
								data += URLEncoder.encode("pushToken") + "=" + URLEncoder.encode(MoneyUtils.getInstance().getPushToken());
							}
						}
						urlString += data;
						log("** OUT: " + urlString);
					}
					// For POST, urlString is still the bare endpoint; language, device id and push
					// token travel only as headers.
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					if (myPost) {
						conn.setRequestMethod("POST"); 
						conn.setRequestProperty("Content-Type", "application/json");
					} else {
						conn.setRequestMethod("GET");
					}
					conn.setRequestProperty("Accept", "*/*");
					String encodedBytes = null;
					// encodedBytes stays null unless the user has both an email and a password.
					if (MoneyUtils.filledString(me.getEmail()) && MoneyUtils.filledString(me.getPassword())) {
						encodedBytes = Base64.encodeToString((me.getEmail() + ":" + me.getPassword()).getBytes(), Base64.NO_WRAP);
					}
					// Registration requests skip the Authorization header; every other call
					// through this thread sets it.
					if (!myUrlComando.contains(URL_REGISTER)) {
						conn.setRequestProperty("Authorization", "Basic " + encodedBytes);
					}
					// Language, device id and push token are also sent as headers on every
					// request, POST included.
					conn.setRequestProperty("codIdioma", URLEncoder.encode(Locale.getDefault().getLanguage()));
					conn.setRequestProperty("deviceId", imei);
					if (MoneyUtils.getInstance().getPushToken() != null) {
						conn.setRequestProperty("pushToken", URLEncoder.encode(MoneyUtils.getInstance().getPushToken()));
					}
					log("Auth:" + encodedBytes);
					// The body must be written before getResponseCode(), which sends the request
					// and waits for the reply.
					if (myPost) {
						conn.setDoOutput(true);
						DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
						writer.write(data.getBytes());
						writer.flush(); 
						writer.close();
					}
					conn.setInstanceFollowRedirects(false);
					if (conn instanceof HttpsURLConnection) {
						final HttpsURLConnection connection = (HttpsURLConnection)conn;
					}
					log("response code:" + conn.getResponseCode());
					if (conn.getResponseCode() == 200) {
						intento = 5;
					}
					intento++;
			// Only a 200 reply has its body read; the Response built from it decides OK or KO.
			if (conn.getResponseCode() == 200) {
				long end = System.currentTimeMillis();
				log("Response in " + (end - start) + " ms");
				log(conn.getResponseMessage());
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					answer.append(line);
				}
				reader.close();
				peticion = urlString;
				// The POST body is appended to the logged request, so serverCall records what was
				// actually sent.
				if (myPost) {
					peticion = peticion + " " + data;
				}
				LogMgr.getInstance().serverCall(end - start + "ms." + peticion, answer.toString());
				log("** IN: " + answer.toString());
				Response response = new Response(conn, answer.toString());
				if (hayListener()) {
					Message message = new Message();
					message.obj = response;
					message.arg1 = myIdRequest;
					if (conn.getResponseCode() == 200) {
						if (response != null && response.isOK()) {
							message.what = WHAT_COMM_OK;
						} else if (response != null && !response.isOK()) {
							message.what = WHAT_COMM_KO;										
						}
					} else if (conn.getResponseCode() == 401) {
						message.what = WHAT_COMM_INVALID_USER;	
					} else {
						message.what = WHAT_COMM_KO;
					}
					// Skipped when TimeoutThread has already reported a timeout and cleared the
					// flag.
					if (isActive()) {
						dispatchResponse(message);
					}
				}
			} else {
				// For any other status the result is KO, or OK when fake_communicacion is "true".
				// arg2 holds the status code and obj a Response with no body.
				if (hayListener()) {
					Message message = new Message();
					if (MoneyUtils.getInstance().getContext().getString(R.string.fake_communicacion).equalsIgnoreCase("true")) {
						message.what = WHAT_COMM_OK;
					} else {
						message.what = WHAT_COMM_KO;
					}
					message.arg1 = myIdRequest;
					message.arg2 = conn.getResponseCode();
					message.obj = new Response(conn, null);
					if (isActive()) {
						dispatchResponse(message);
					}
				}
			}
			} catch (Exception ex) {
				// Connection or read failures report KO through error() and through the callback,
				// but only while the flag is still active. Neither message carries the request id.
				ex.printStackTrace();
				log("Error invocando comando." + ex.getMessage());
				if (isActive()) {
					error("Error invocando servidor", myHandler);
					if (myCommCallback != null) {
						myCommCallback.onResult(Message.obtain(null, WHAT_COMM_KO));
					}
				}
			} finally {
				// Clearing the flag here tells TimeoutThread, when it wakes, that nothing is left
				// to report. The progress icon is cleared on every path.
				setActive(false);
				MoneyUtils.getInstance().setProgressIcon(false);
			}
		}
	}
	
	/**
	 * After DEFAULT_TIMEOUT_SECOND_MESSAGE ms, switches the progress text to spinning_second if
	 * the worker is still running and a dialog is showing. genericRequest does not start one, so
	 * it acts only when created and started alongside a worker.
	 */
	public class SecondMessageThread extends Thread {
		
		private CommThread myWorkerThread;
		private Context myContext;
		
		public SecondMessageThread(CommThread aWorkerThread, Context aContext) {
			myWorkerThread = aWorkerThread;
			myContext = aContext;
		}

		public void run() {
			super.run();
			try {
				Thread.sleep(DEFAULT_TIMEOUT_SECOND_MESSAGE);
				if (myWorkerThread != null && myWorkerThread.isActive()) {
					if (MoneyUtils.getInstance().isProgressDialogShowing()) {
						MoneyUtils.getInstance().showProgressDialog(MoneyUtils.getInstance().getString(R.string.spinning_second), myContext);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Paired with one CommThread by genericRequest. After DEFAULT_TIMEOUT ms, if the worker is
	 * still active, it closes the progress dialog, marks the worker inactive so its late reply is
	 * dropped, and sends WHAT_COMM_TIMEOUT with the request id. Nothing interrupts it when the
	 * worker finishes, so it always sleeps the full period and then exits silently.
	 */
	public class TimeoutThread extends Thread {
		
		private CommThread myWorkerThread;
		private Handler myHandler;
		private Context myContext;
		private ICommCallback myCommCallback;
		private int myIdRequest;
		
		public TimeoutThread(CommThread aWorkerThread, Handler aHandler, Context aCtx, ICommCallback aCallback, int aIdRequest) {
			myWorkerThread = aWorkerThread;
			myHandler = aHandler;
			myContext = aCtx;
			myCommCallback = aCallback;
			myIdRequest = aIdRequest;
		}

		/**
		 * Same delivery rule as CommThread.dispatchResponse: the handler first, then the callback,
		 * each failure only logged.
		 */
		public void dispatchResponse(Message aMessage) {
			if (myHandler != null) {
				try {
					myHandler.sendMessage(aMessage);
				} catch (Exception ex) {
					LogMgr.getInstance().error("Error sending message to handler", ex);
				}
			}
			if (myCommCallback != null) {
				try {
					myCommCallback.onResult(aMessage);
				} catch (Exception ex) {
					LogMgr.getInstance().error("Error on comm callback", ex);
				}
			}
		}

		protected boolean isListener() {
			return myHandler != null || myCommCallback != null;
		}
		
		public void run() {
			super.run();
			try {
				Thread.sleep(DEFAULT_TIMEOUT);
				if (myWorkerThread != null && myWorkerThread.isActive()) {
					// The dialog is closed only when a Context was given; requests started with a
					// null Context showed none.
					if (myContext != null) {
						MoneyUtils.getInstance().cancelProgressDialog(myContext);
					}
					// Cleared before dispatching, so a worker reply that arrives now sees
					// isActive() false and is not sent.
					myWorkerThread.setActive(false);
					// A Response with no connection and no body, so receivers get neither a status
					// nor any content for a timeout.
					Response response = new Response(null, null);
					if (isListener()) {
						Message message = new Message();
						message.what = WHAT_COMM_TIMEOUT;
						message.obj = response;
						message.arg1 = myIdRequest;
						dispatchResponse(message);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

}
