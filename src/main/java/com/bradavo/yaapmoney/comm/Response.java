/*
 * Turns the JSON body of an HTTP reply into one serializable object whose getters the app reads
 * after a server call. The constructor checks the connection's status code first. It then looks up
 * each known top-level key, filling scalar fields directly or building nested objects (Cresol,
 * AccInfo, UserInfo) and arrays (Txn, Notification, Friend, FoundationInfoData, SecurityQuestion)
 * through their own JSON constructors. The Cresol part holds the server's result code: isOK
 * compares it with SERVER_STR_CODE_OK, and getErrorToUser maps it to a localized Android string.
 * The nested types are non-static inner classes, so every instance is bound to the Response that
 * created it, and Txn and Notification share TxnNotification so both can be dated and sorted.
 */
package com.bradavo.yaapmoney.comm;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding or removing
 * fields here makes previously serialized Response objects unreadable, and the annotation only
 * hides the compiler warning about it.
 */
@SuppressWarnings("serial")
public class Response implements Serializable {

	/**
	 * Read only inside UserInfo, not from the top-level reply, so the balance is reached through
	 * getUserInfo().getBalance().
	 */
	private static final String FIELD_SVA_BALANCE = "svaAvailableBalance";

	/**
	 * Used twice: for the top-level ibanCode and again by BankAccount inside userInfo, so renaming
	 * the key changes both parsers.
	 */
	private static final String FIELD_IBAN_CODE = "ibanCode";

	private static final String FIELD_NEW_EXPIRY_SVA_DEST = "newExpirySVADest";

	private static final String FIELD_NEW_EXPIRY_SVA = "newExpirySVA";

	private static final String FIELD_ACC_INFO = "accInfo";

	/**
	 * Shared by the top-level parser, Txn and Notification; each reads it as a double, but Txn
	 * boxes it so an absent key stays null there while here it stays 0.
	 */
	private static final String FIELD_AMOUNT = "amount";

	private static final String FIELD_TXN = "txns";

	private static final String FIELD_OPERATION_NUMBER = "operationNumber";

	private static final String FIELD_NOTIFICATIONS = "notifications";

	/**
	 * Read as a string for the top-level myId but as an int inside Txn.YaapUserInfo, so the same
	 * key yields different types depending on where it appears.
	 */
	private static final String FIELD_USER_ID = "userId";

	private static final String FIELD_AMOUNT_FEE = "amountFee";

	private static final String FIELD_USER_INFO = "userInfo";

	private static final String FIELD_CRESOL = "cresol";

	private static final String FIELD_FRIEND_LIST = "friendList";

	private static final String FIELD_AUTHORIZATION_CODE = "authorizationCode";

	private static final String FIELD_ACC_ALIAS = "acAlias";

	/**
	 * Parsed both at top level and inside UserInfo into two separate fields; the values are
	 * compared against the CASHIN_TYPE_ constants.
	 */
	private static final String FIELD_TYPE_CASH_IN = "cashInType";

	/**
	 * Used by the top-level parser and by AccInfo; UserInfo.AccBasicInfo fills its own token from
	 * the different key panToken.
	 */
	private static final String FIELD_TOKEN_ID = "tokenId";

	/**
	 * FIELD_TEXT, FIELD_CODE and FIELD_STR_CODE are the keys inside the cresol object; FIELD_TEXT
	 * is also the key Notification reads its text from.
	 */
	private static final String FIELD_TEXT = "text";

	private static final String FIELD_CODE = "code";
	
	private static final String FIELD_STR_CODE = "strCode";

	/**
	 * Result codes that callers can compare with getStrCode(); within this class only
	 * SERVER_STR_CODE_OK is tested, by isOK.
	 */
	public static final String SERVER_STR_CODE_PENDING_REQUESTS = "I1004";

	public static final String SERVER_STR_CODE_PENDING_REACTIVATION = "I1005";

	public static final String SERVER_STR_CODE_PENDING_ACTIVATION_OTP = "I1006";
	
	public static final String SERVER_STR_CODE_PENDING_VALIDATION = "I1007";
	
	public static final String SERVER_STR_CODE_NOT_MONEY_USER_BUT_SHOPPING = "xxxxx";

	/**
	 * The single value isOK accepts, compared ignoring case, so a reply whose strCode differs in
	 * letter case still counts as OK.
	 */
	public static final String SERVER_STR_CODE_OK = "I1000";
	
    public static final String SERVER_STR_CODE_USER_NOT_FOUND = "W2002";
    
    public static final String SERVER_STR_CODE_USER_EMAIL_ALREADY_EXISTS = "W2004";

    public static final String SERVER_STR_CODE_USER_PHONE_ALREADY_EXISTS = "W2005";
    
	/**
	 * Stays null when the reply has no cresol key or parsing stopped earlier; with null, isOK
	 * returns false, getErrorToUser returns the generic communication message, and getStrCode,
	 * getCode and getText throw NullPointerException, so callers must check getCresol() or isOK()
	 * first.
	 */
	private Cresol myCresol = null;

	private AccInfo myAccInfo = null;

	/**
	 * Null when the reply had no friendList; if one element fails to parse, the array is already
	 * assigned and keeps null in every slot from that element on.
	 */
	protected Friend[] mySnFriendList = null;

	/**
	 * Primitive amounts default to 0, so an absent key and a real zero look the same to callers of
	 * getAmount, getAmountFee, getAmountInFee and getAmountOutFee.
	 */
	private double myAmount = 0;

	private double myAmountFee = 0;

	private double myAmountInFee = 0;
	
	private double myAmountOutFee = 0;
	
	private int myOperationNumber;

	private String myTypeCashIn;

	private String myMessage;

	/**
	 * Defaults to 0 when the reply has no notificationId or the value is not an int.
	 */
	protected int myNotificationId;
	
	private String myAuthorizationCode;
	
	private String myAccAlias;
	
	private String myIbanCode;
	
	private String myNewExpirySVA;
	
	private String myNewExpirySVADest;
	
	private String myExpirySVA;
	
	private String myTokenId;
	
	private String myExpiryDestSVA;
	
	/**
	 * Taken from userId as text; replies without that key leave it null.
	 */
	private String myId;
	
	protected FoundationInfoData[] myListFoundations;
	
	protected SecurityQuestion[] myListSecurityQuestions;

	/**
	 * Null unless the reply carried a nextToken object; a wrong-typed value is swallowed, so it
	 * also stays null then.
	 */
	private NextToken myNextToken;

	/**
	 * Same rule as myNextToken: null unless a moreToken object parsed without error.
	 */
	private MoreToken myMoreToken;

	/**
	 * Txn and Notification arrays are null when their keys are absent, and an empty JSON array
	 * gives a zero-length array, so callers have to handle both cases.
	 */
	protected Txn[] myListTxn;

	protected Notification[] myListNotifications;

	protected UserInfo myUserInfo;
	
	/**
	 * History type codes compared against Txn.getTxnType; cash-out and cash-in each have two
	 * codes, so a test for one kind of movement must accept both values.
	 */
	public static final String TX_HISTORY_TYPE_REQUEST = "LO2OPE00051";
	
	public static final String TX_HISTORY_TYPE_RECEIVED = "LO2OPE00050";
	
	public static final String TX_HISTORY_TYPE_SEND = "LO2OPE00049";
	
	public static final String TX_HISTORY_TYPE_CASHOUT_1 = "LO2OPE00046";
	
	public static final String TX_HISTORY_TYPE_CASHOUT_2 = "LO2OPE00035";
	
	public static final String TX_HISTORY_TYPE_CASHIN_1 = "LO2OPE00044";
	
	public static final String TX_HISTORY_TYPE_CASHIN_2 = "LO2OPE00021";

	public static final String NOTIFICATION_TYPE_REQUESTSENT = "REQUESTSENT";

	public static final String NOTIFICATION_TYPE_REQUESTRECEIVED = "REQUESTRECEIVED";

	public static final String NOTIFICATION_TYPE_MONEYRECEIVED = "MONEYRECEIVED";

	public static final String NOTIFICATION_TYPE_REQUEST_ACCEPTED = "REQUESTACCEPTED";

	public static final String NOTIFICATION_TYPE_SENTMONEYTOYAAPUSER = "SENTMONEYTOYAAPUSER";

	public static final String NOTIFICATION_TYPE_REPLY_SENT = "REPLYSENT";

	public static final String NOTIFICATION_TYPE_REQUESTREJECTEDBYME = "REQUESTREJECTEDBYME";
	
	public static final String NOTIFICATION_TYPE_REQUESTREJECTEDBYDESTINATION = "REQUESTREJECTEDBYDESTINATION";

	public static final String NOTIFICATION_TYPE_CONTINUESENDMONEY = "CONTINUESENDMONEY";
	
	public static final String NOTIFICATION_TYPE_BALANCEOVER750 = "BALANCEOVER750";
	
	public static final String NOTIFICATION_TYPE_OTHERS = "OTHERS";
	
	public static final String NOTIFICATION_CATEGORY_MESSAGE = "Message";
	
	public static final String NOTIFICATION_CATEGORY_NOTIFICATION = "Notification";
	
	/**
	 * Compared with Notification.getSentido; the value R also appears as CASHIN_TYPE_DIFERENCIA,
	 * so compare each field only with the constants meant for it.
	 */
	public static final String NOTIFICATION_SENTIDO_RECEIVED = "R";
	
	public static final String NOTIFICATION_SENTIDO_ENVIADO = "S";
	/**
	 * Compared with getTypeCashIn on Response or UserInfo.
	 */
	public static final String CASHIN_TYPE_TOTAL = "T";
	public static final String CASHIN_TYPE_DIFERENCIA = "R";
	public static final String CASHIN_TYPE_NO = "N";
	
	/**
	 * Status texts for PhoneInfoes.getStatus, AccInfo.getAccStatus and AccBasicInfo.getStatus; the
	 * phone and account validated values are the same string.
	 */
	public static final String PHONE_STATUS_VALIDADO = "VALIDADO";
	public static final String ACC_STATUS_VALIDADO = "VALIDADO";
	public static final String ACC_STATUS_PENDIENTE = "PENDIENTE_VALIDAR";
	public static final String ACC_STATUS_PENDIENTE_REACTIVAR = "PENDIENTE_REACTIVAR";
	/**
	 * Contact and network type names; UserInfo.isSnRegistered and getNetwork compare them with
	 * NetworkInfoes.getSnType ignoring case.
	 */
	public static final String CONTACT_TYPE_FACEBOOK = "FACEBOOK";
	public static final String CONTACT_TYPE_TWITTER = "TWITTER";
	public static final String CONTACT_TYPE_GOOGLEPLUS = "GOOGLEPLUS";
	public static final String CONTACT_TYPE_PHONE = "PHONE";
	public static final String CONTACT_TYPE_EMAIL = "EMAIL";
	public static final String CONTACT_TYPE_YAAP = "YAAP";

	/**
	 * Leaves every field at its default, including a null myCresol, so isOK is false until callers
	 * fill the object through setters.
	 */
	public Response() {
	}

	/**
	 * Parses only when the connection is non-null, its status is HTTP 200 and the body is
	 * non-null; in every other case the object stays as the no-argument constructor would leave
	 * it.
	 */
	public Response(HttpURLConnection aConn, String aResponse) {
		super();
		if (null != aConn) {
			try {
				// getResponseCode can throw IOException; the catch below then leaves every field
				// at its default because nothing has been parsed yet.
				if (HttpURLConnection.HTTP_OK == aConn.getResponseCode()) {
					if (null != aResponse) {
						// A body that is not a JSON object throws JSONException here and lands in
						// the outer catch, leaving all fields at their defaults.
						JSONObject jSonObject = new JSONObject(aResponse);
						if (null != jSonObject) {
							// Each numeric key has its own try, so a value of the wrong type
							// leaves that field at 0 and parsing moves on to the next key.
							if (jSonObject.has(FIELD_AMOUNT)) {
								try {
									myAmount = jSonObject.getDouble(FIELD_AMOUNT);
								}
								catch (Exception e) {
								}
							}
							if (jSonObject.has(FIELD_AMOUNT_FEE)) {
								try {
									myAmountFee = jSonObject.getDouble(FIELD_AMOUNT_FEE);
								}
								catch (Exception e) {
								}
							}
							
							if (jSonObject.has("amountInFee")) {
								try {
									myAmountInFee = jSonObject.getDouble("amountInFee");
								}
								catch (Exception e) {
								}
							}
							
							if (jSonObject.has("amountOutFee")) {
								try {
									myAmountOutFee = jSonObject.getDouble("amountOutFee");
								}
								catch (Exception e) {
								}
							}
							
							if (jSonObject.has(FIELD_OPERATION_NUMBER)) {
								try {
									myOperationNumber = jSonObject.getInt(FIELD_OPERATION_NUMBER);
								}
								catch (Exception e) {
								}
							}
							// String keys have no inner try; after has() they are read with
							// getString, and any JSONException raised in this block reaches the
							// outer catch and skips every key after it.
							if (jSonObject.has(FIELD_TYPE_CASH_IN)) {
								myTypeCashIn = jSonObject.getString(FIELD_TYPE_CASH_IN);
							}
							if (jSonObject.has("message")) {
								myMessage = jSonObject.getString("message");
							}
							if (jSonObject.has("notificationId")) {
								try {
									myNotificationId = jSonObject.getInt("notificationId");
								}
								catch (Exception e) {
								}
							}
							if (jSonObject.has(FIELD_AUTHORIZATION_CODE)) {
								
								myAuthorizationCode = jSonObject.getString(FIELD_AUTHORIZATION_CODE);
								
							}
							
							if (jSonObject.has(FIELD_ACC_ALIAS)) {
								
								myAccAlias = jSonObject.getString(FIELD_ACC_ALIAS);
								
							}
							
							if (jSonObject.has(FIELD_IBAN_CODE)) {
								
								myIbanCode = jSonObject.getString(FIELD_IBAN_CODE);
								
							}
							
							if (jSonObject.has(FIELD_NEW_EXPIRY_SVA)) {
								
								myNewExpirySVA = jSonObject.getString(FIELD_NEW_EXPIRY_SVA);
								
							}
							
							if (jSonObject.has(FIELD_NEW_EXPIRY_SVA_DEST)) {
								
								myNewExpirySVADest = jSonObject.getString(FIELD_NEW_EXPIRY_SVA_DEST);
								
							}
							
							if (jSonObject.has("expirySVA")) {
								
								myExpirySVA = jSonObject.getString("expirySVA");
								
							}
							
							if (jSonObject.has(FIELD_TOKEN_ID)) {
								
								myTokenId = jSonObject.getString(FIELD_TOKEN_ID);
								
							}
							
							if (jSonObject.has("expiryDestSVA")) {
								
								myExpiryDestSVA = jSonObject.getString("expiryDestSVA");
								
							}
							
							// Replies without a userId, such as a transaction list, leave myId unset.
							if (jSonObject.has(FIELD_USER_ID)) {
								
								myId = jSonObject.getString(FIELD_USER_ID);
								
							}
							
							// The cresol key is handled before txns, notifications and userInfo so
							// that the isOK calls inside those later blocks see the parsed result
							// code; moving it below them would make those checks read a null
							// Cresol and always warn.
							if (jSonObject.has(FIELD_CRESOL)) {
								// getJSONObject throws JSONException when the value is not an
								// object, which ends parsing through the outer catch.
								JSONObject cresol = jSonObject.getJSONObject(FIELD_CRESOL);
								if (cresol != null) {
									myCresol = new Cresol(cresol);
									// Only logs a warning when the result is not OK; the object is
									// still built, so callers decide with isOK or getErrorToUser.
									if (!isOK()) {
										// The strCode can itself be null here, for example when
										// Cresol failed to read one of its keys, and the message
										// then ends in the text null.
										LogMgr.getInstance().warn("Recibido KO." + (myCresol != null ? myCresol.getStrCode() : null));
									}
								}
							}
							// The array is assigned before its loop fills it, so a JSONException
							// on element i leaves slots i and after as null and also stops all
							// later top-level keys.
							if (jSonObject.has("foundationInfoData")) {
								JSONArray foundations = jSonObject.getJSONArray("foundationInfoData");
								if (foundations != null) {
									myListFoundations = new FoundationInfoData[foundations.length()];
									for (int i = 0; i < foundations.length(); i++) {
										myListFoundations[i] = new FoundationInfoData(foundations.getJSONObject(i));
									}
								}
							}
							
							if (jSonObject.has("securityQuestions")) {
								JSONArray questions = jSonObject.getJSONArray("securityQuestions");
								if (questions != null) {
									myListSecurityQuestions = new SecurityQuestion[questions.length()];
									for (int i = 0; i < questions.length(); i++) {
										myListSecurityQuestions[i] = new SecurityQuestion(questions.getJSONObject(i));
									}
								}
							}
							
							// Wrapped in its own try, unlike the arrays, so a bad nextToken or
							// moreToken value only leaves that token null.
							if (jSonObject.has("nextToken")) {
								try {
									JSONObject obj = jSonObject.getJSONObject("nextToken");
									if (obj != null) {
										myNextToken = new NextToken(obj);
									}
								}
								catch (Exception e) {
								}
							}
							
							if (jSonObject.has("moreToken")) {
								try {
									JSONObject obj = jSonObject.getJSONObject("moreToken");
									if (obj != null) {
										myMoreToken = new MoreToken(obj);
									}
								}
								catch (Exception e) {
								}
							}
							
							// A failing Txn constructor escapes to the outer catch, so
							// notifications, accInfo, userInfo and friendList are then not parsed
							// at all.
							if (jSonObject.has(FIELD_TXN)) {
								JSONArray txn = jSonObject.getJSONArray(FIELD_TXN);
								if (txn != null) {
									myListTxn = new Txn[txn.length()];
									for (int i = 0; i < txn.length(); i++) {
										myListTxn[i] = new Txn(txn.getJSONObject(i));
									}
									// Logged again per section, so one non-OK reply with txns,
									// notifications and userInfo produces three identical
									// warnings.
									if (!isOK()) {
										LogMgr.getInstance().warn("Recibido KO." + (myCresol != null ? myCresol.getStrCode() : null));
									}
								}
							}
							if (jSonObject.has(FIELD_NOTIFICATIONS)) {
								JSONArray notifications = jSonObject.getJSONArray(FIELD_NOTIFICATIONS);
								if (notifications != null) {
									myListNotifications = new Notification[notifications.length()];
									for (int i = 0; i < notifications.length(); i++) {
										myListNotifications[i] = new Notification(notifications.getJSONObject(i));
									}
									if (!isOK()) {
										LogMgr.getInstance().warn("Recibido KO." + (myCresol != null ? myCresol.getStrCode() : null));
									}
								}
							}
							// AccInfo catches its own errors, so once the object is fetched it
							// always yields a non-null myAccInfo, possibly with some fields unset.
							if (jSonObject.has(FIELD_ACC_INFO)) {
								if (null != jSonObject.getJSONObject(FIELD_ACC_INFO)) {
									JSONObject accInfo = jSonObject.getJSONObject(FIELD_ACC_INFO);
									if (accInfo != null) {
										myAccInfo = new AccInfo(accInfo);
									}
								}
							}
							// UserInfo throws on a malformed inner array or mgMInfo; that aborts
							// both myUserInfo, left null, and the friendList parse after it.
							if (jSonObject.has(FIELD_USER_INFO)) {
								JSONObject userInfo = jSonObject.getJSONObject(FIELD_USER_INFO);
								if (userInfo != null) {
									myUserInfo = new UserInfo(userInfo);
									if (!isOK()) {
										LogMgr.getInstance().warn("Recibido KO." + (myCresol != null ? myCresol.getStrCode() : null));
									}
								}
							}
							// The only array section wrapped in its own try: a failing Friend
							// leaves a partly filled array but no exception leaves the
							// constructor.
							if (jSonObject.has(FIELD_FRIEND_LIST)) {
								try {
									if (null != jSonObject.getJSONArray(FIELD_FRIEND_LIST)) {
										JSONArray array = jSonObject.getJSONArray(FIELD_FRIEND_LIST);
										mySnFriendList = new Friend[array.length()];
										for (int i = 0; i < array.length(); i++) {
											mySnFriendList[i] = new Friend(array.getJSONObject(i));
										}
									}
								}
								catch (Exception e) {
								}
							}
							
							
						}
					}
					
				}
			}
			catch (IOException e) {
				// Reached only from getResponseCode, before any parsing, so the object stays empty
				// and isOK is false.
				e.printStackTrace();
			}
			catch (JSONException e) {
				// Fields set before the failing key keep their values; callers see a partly filled
				// object whose isOK depends on whether cresol was parsed first.
				e.printStackTrace();
			}
		}
	}
	
	public int getNotificationId() {
		return myNotificationId;
	}

	public void setNotificationId(int aNotificationId) {
		myNotificationId = aNotificationId;
	}

	public Notification[] getListNotifications() {
		return myListNotifications;
	}

	public void setListNotifications(Notification[] aListNotifications) {
		myListNotifications = aListNotifications;
	}

	/**
	 * May return null or a zero-length array; see myListTxn.
	 */
	public Txn[] getTxn() {
		return myListTxn;
	}

	public void setTxn(Txn[] aTxn) {
		myListTxn = aTxn;
	}

	public Friend[] getFriends() {
		return mySnFriendList;
	}

	public UserInfo getUserInfo() {
		return myUserInfo;
	}

	public void setUserInfo(UserInfo myUserInfo) {
		this.myUserInfo = myUserInfo;
	}

	public AccInfo getAccInfo() {
		return myAccInfo;
	}

	public void setAccInfo(AccInfo myAccInfo) {
		this.myAccInfo = myAccInfo;
	}

	public double getAmount() {
		return myAmount;
	}

	public void setAmount(double myAmount) {
		this.myAmount = myAmount;
	}

	public String getTypeCashIn() {
		return myTypeCashIn;
	}

	public void setTypeCashIn(String aTypeCashIn) {
		myTypeCashIn = aTypeCashIn;
	}

	public String getMessage() {
		return myMessage;
	}

	public void setMessage(String aMessage) {
		myMessage = aMessage;
	}

	public MoreToken getMoreToken() {
		return myMoreToken;
	}

	public void setMoreToken(MoreToken aMoreToken) {
		myMoreToken = aMoreToken;
	}

	public NextToken getNextToken() {
		return myNextToken;
	}

	public void setNextToken(NextToken aNextToken) {
		myNextToken = aNextToken;
	}
	
	public String getExpirySVA() {
		return myExpirySVA;
	}

	public void setExpirySVA(String aExpirySVA) {
		myExpirySVA = aExpirySVA;
	}
	
	public String getExpiryDestSVA() {
		return myExpiryDestSVA;
	}

	public void setExpiryDestSVA(String aExpiryDestSVA) {
		myExpiryDestSVA = aExpiryDestSVA;
	}

	public String getIbanCode() {
		return myIbanCode;
	}

	public void setIbanCode(String aIbanCode) {
		myIbanCode = aIbanCode;
	}

	public String getNewExpirySVA() {
		return myNewExpirySVA;
	}

	public void setNewExpirySVA(String aNewExpirySVA) {
		myNewExpirySVA = aNewExpirySVA;
	}	
	
	public String getNewExpirySVADest() {
		return myNewExpirySVADest;
	}

	public void setNewExpirySVADest(String aNewExpiryDest) {
		myNewExpirySVADest = aNewExpiryDest;
	}
	
	public String getTokenId() {
		return myTokenId;
	}

	public void setTokenId(String aTokenId) {
		myTokenId = aTokenId;
	}	
	
	public double getAmountFee() {
		return myAmountFee;
	}

	public void setAmountFee(double aAmountFee) {
		myAmountFee = aAmountFee;
	}
	
	/**
	 * Dereferences myCresol without a check; call only after getCresol() is known to be non-null.
	 */
	public String getStrCode(){
		return(myCresol.myStrCode);
	}
	
	public Cresol getCresol(){
		return(myCresol);
	}
	
	public String getId() {
		return myId;
	}

	public void setId(String aId) {
		myId = aId;
	}
	

	/**
	 * Builds a user-facing message from the Cresol strCode; the result is the generic
	 * communication error when there is no Cresol or strCode, and otherwise the mapped text plus,
	 * outside the PRO environment, a debug suffix.
	 */
	public String getErrorToUser(){
		String retorno = "";
		// Strings come from the application Context held by the MoneyUtils singleton, so this must
		// run after that context is set.
		Context appCtx = MoneyUtils.getInstance().getContext();
		// Both checks are needed because Cresol leaves myStrCode null when any of its three keys
		// failed to read.
		if (myCresol != null && myCresol.myStrCode != null){
			// The chain is checked top to bottom with equalsIgnoreCase, and a code that matches no
			// branch adds nothing, so in the PRO environment an unknown code returns an empty
			// string rather than the generic error.
			if (myCresol.myStrCode.equalsIgnoreCase("W2004")){
				retorno += appCtx.getString(R.string.api_rest_error_w2004);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2005")){
				retorno += appCtx.getString(R.string.api_rest_error_w2005);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2001")){
				retorno += appCtx.getString(R.string.api_rest_error_w2001);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2011")){
				retorno += appCtx.getString(R.string.api_rest_error_w2011);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2002")){
				retorno += appCtx.getString(R.string.api_rest_error_w2002);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2003")){
				retorno += appCtx.getString(R.string.api_rest_error_w2003);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2004")){
				retorno += appCtx.getString(R.string.api_rest_error_w2004);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2005")){
				retorno += appCtx.getString(R.string.api_rest_error_w2005);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2006")){
				retorno += appCtx.getString(R.string.api_rest_error_w2006);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2007")){
				retorno += appCtx.getString(R.string.api_rest_error_w2007);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("I1002")){
				// Several codes reuse another code's resource: I1002 shows the W2007 text, and
				// W2009 below shows the W2008 text.
				retorno += appCtx.getString(R.string.api_rest_error_w2007);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2002")){
				retorno += appCtx.getString(R.string.api_rest_error_w2007);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2008")){
				retorno += appCtx.getString(R.string.api_rest_error_W2008);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2009")){
				retorno += appCtx.getString(R.string.api_rest_error_W2008);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2010")){
				retorno += appCtx.getString(R.string.api_rest_error_W2010);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2011")){
				retorno += appCtx.getString(R.string.api_rest_error_W2011);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2012")){
				retorno += appCtx.getString(R.string.api_rest_error_W2012);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2014")){
				retorno += appCtx.getString(R.string.api_rest_error_W2014);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2015")){
				retorno += appCtx.getString(R.string.api_rest_error_W2015);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2016")){
				retorno += appCtx.getString(R.string.api_rest_error_W2016);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2020")){
				retorno += appCtx.getString(R.string.api_rest_error_W2020);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2022")){
				retorno += appCtx.getString(R.string.api_rest_error_W2022);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2023")){
				retorno += appCtx.getString(R.string.api_rest_error_W2023);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2024")){
				retorno += appCtx.getString(R.string.api_rest_error_W2024);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2025")){
				retorno += appCtx.getString(R.string.api_rest_error_W2025);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2026")){
				retorno += appCtx.getString(R.string.api_rest_error_W2026);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2028")){
				retorno += appCtx.getString(R.string.api_rest_error_W2028);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2030")){
				retorno += appCtx.getString(R.string.api_rest_error_W2030);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2031")){
				retorno += appCtx.getString(R.string.api_rest_error_W2031);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2035")){
				retorno += appCtx.getString(R.string.api_rest_error_W2035);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2036")){
				retorno += appCtx.getString(R.string.api_rest_error_W2036);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2037")){
				retorno += appCtx.getString(R.string.api_rest_error_W2037);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2042")){
				retorno += appCtx.getString(R.string.api_rest_error_W2042);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("E0001")){
				retorno += appCtx.getString(R.string.api_rest_error_E0001);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("F8001")){
				retorno += appCtx.getString(R.string.api_rest_error_F8001);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("F8002")){
				retorno += appCtx.getString(R.string.api_rest_error_F8002);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6000")){
				retorno += appCtx.getString(R.string.api_rest_error_W6000);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6015")){
				retorno += appCtx.getString(R.string.api_rest_error_W6015);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6019")){
				retorno += appCtx.getString(R.string.api_rest_error_W6019);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6060")){
				retorno += appCtx.getString(R.string.api_rest_error_W6060);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6215")){
				retorno += appCtx.getString(R.string.api_rest_error_W6215);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6235")){
				retorno += appCtx.getString(R.string.api_rest_error_W6235);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6321")){
				retorno += appCtx.getString(R.string.api_rest_error_W6321);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6509")){
				retorno += appCtx.getString(R.string.api_rest_error_W6509);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6640")){
				retorno += appCtx.getString(R.string.api_rest_error_W6640);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6712")){
				retorno += appCtx.getString(R.string.api_rest_error_W6712);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6835")){
				retorno += appCtx.getString(R.string.api_rest_error_W6835);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6090")){
				retorno += appCtx.getString(R.string.api_rest_error_W6090);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6193")){
				retorno += appCtx.getString(R.string.api_rest_error_W6193);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6332")){
				retorno += appCtx.getString(R.string.api_rest_error_W6332);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6333")){
				retorno += appCtx.getString(R.string.api_rest_error_W6333);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6403")){
				retorno += appCtx.getString(R.string.api_rest_error_W6403);	
			}else 	if (myCresol.myStrCode.equalsIgnoreCase("W6735")){
				retorno += appCtx.getString(R.string.api_rest_error_W6735);	
			}else 	if (myCresol.myStrCode.equalsIgnoreCase("W6859")){
				retorno += appCtx.getString(R.string.api_rest_error_W6859);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6259")){
				retorno += appCtx.getString(R.string.api_rest_error_W6259);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6733")){
				retorno += appCtx.getString(R.string.api_rest_error_W6733);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6357")){
				retorno += appCtx.getString(R.string.api_rest_error_W6357);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6661")){
				retorno += appCtx.getString(R.string.api_rest_error_W6661);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6821")){
				retorno += appCtx.getString(R.string.api_rest_error_W6821);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6922")){
				retorno += appCtx.getString(R.string.api_rest_error_W6922);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6101")){
				retorno += appCtx.getString(R.string.api_rest_error_W6101);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6103")){
				retorno += appCtx.getString(R.string.api_rest_error_W6103);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6104")){
				retorno += appCtx.getString(R.string.api_rest_error_W6104);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6036")){
				retorno += appCtx.getString(R.string.api_rest_error_W6036);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6028")){
				retorno += appCtx.getString(R.string.api_rest_error_W6028);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6029")){
				retorno += appCtx.getString(R.string.api_rest_error_W6029);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6041")){
				retorno += appCtx.getString(R.string.api_rest_error_W6041);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6048")){
				retorno += appCtx.getString(R.string.api_rest_error_W6048);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6049")){
				retorno += appCtx.getString(R.string.api_rest_error_W6049);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6053")){
				retorno += appCtx.getString(R.string.api_rest_error_W6053);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6054")){
				retorno += appCtx.getString(R.string.api_rest_error_W6054);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6056")){
				retorno += appCtx.getString(R.string.api_rest_error_W6056);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6058")){
				retorno += appCtx.getString(R.string.api_rest_error_W6058);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6059")){
				retorno += appCtx.getString(R.string.api_rest_error_W6059);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6406")){
				retorno += appCtx.getString(R.string.api_rest_error_W6406);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6311")){
				retorno += appCtx.getString(R.string.api_rest_error_W6311);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6323")){
				retorno += appCtx.getString(R.string.api_rest_error_W6323);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6324")){
				retorno += appCtx.getString(R.string.api_rest_error_W6324);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6325")){
				retorno += appCtx.getString(R.string.api_rest_error_W6325);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6326")){
				retorno += appCtx.getString(R.string.api_rest_error_W6326);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6327")){
				retorno += appCtx.getString(R.string.api_rest_error_W6327);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6328")){
				retorno += appCtx.getString(R.string.api_rest_error_W6328);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6337")){
				retorno += appCtx.getString(R.string.api_rest_error_W6337);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6652")){
				retorno += appCtx.getString(R.string.api_rest_error_W6652);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6653")){
				retorno += appCtx.getString(R.string.api_rest_error_W6653);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2046")){
				retorno += appCtx.getString(R.string.api_rest_error_W2046);		
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W6321")){
				retorno += appCtx.getString(R.string.api_rest_error_W6321);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W7190")){
				retorno += appCtx.getString(R.string.api_rest_error_W7190);
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W2047")){
				retorno += appCtx.getString(R.string.api_rest_error_W2047);	
			} else 	if (myCresol.myStrCode.equalsIgnoreCase("W7912")){
				retorno += appCtx.getString(R.string.api_rest_error_W7912);	
			}
			
			// Outside the PRO environment the raw server details are appended; for strCode W2002
			// with text x and code 7 the result is the W2002 message followed by
			// (x)(7)[Code:W2002].
			if (!MoneyUtils.getInstance().isPROEnvironment()){
				// A text or code that is empty by MoneyUtils.filledString, or is literally the
				// word null in any case, is left out of the suffix.
				if (MoneyUtils.filledString(myCresol.getText()) && !myCresol.getText().equalsIgnoreCase("null")){
					retorno+= "(" + myCresol.getText() + ")";
				}
				if (MoneyUtils.filledString(myCresol.getCode()) && !myCresol.getCode().equalsIgnoreCase("null")){
					retorno+= "(" + myCresol.getCode() + ")";
				}
				// The bracketed strCode is always appended in this branch, even when the mapped
				// message above was empty.
				retorno+= "[Code:" + myCresol.myStrCode + "]";
			}
			
		}else{
			// Used when nothing usable came back: null connection, non-200 status, unparsable body
			// or no cresol key.
			retorno = appCtx.getString(R.string.api_rest_error_comm);
		}
		return(retorno);
	}
	
	/**
	 * True only when a Cresol exists, its strCode is non-null and it equals SERVER_STR_CODE_OK
	 * ignoring case; every other state, including an empty Response, is false.
	 */
	public boolean isOK(){
		boolean retorno = false;
		retorno = myCresol != null && myCresol.myStrCode != null && myCresol.myStrCode.equalsIgnoreCase(SERVER_STR_CODE_OK);
		return(retorno);
	}
	
	/**
	 * Same precondition as getStrCode: myCresol must be non-null.
	 */
	public String getCode(){
		return(myCresol.myCode);
	}
	
	public String getText(){
		return(myCresol.myText);
	}

	public FoundationInfoData[] getListFoundations() {
		return myListFoundations;
	}

	public void setListFoundations(FoundationInfoData[] myListFoundations) {
		this.myListFoundations = myListFoundations;
	}

	public double getAmountInFee() {
		return myAmountInFee;
	}

	public void setAmountInFee(double myAmountInFee) {
		this.myAmountInFee = myAmountInFee;
	}

	public double getAmountOutFee() {
		return myAmountOutFee;
	}

	public void setAmountOutFee(double myAmountOutFee) {
		this.myAmountOutFee = myAmountOutFee;
	}

	public SecurityQuestion[] getListSecurityQuestions() {
		return myListSecurityQuestions;
	}

	public void setListSecurityQuestions(SecurityQuestion[] myListSecurityQuestions) {
		this.myListSecurityQuestions = myListSecurityQuestions;
	}


	/**
	 * Built from the top-level accInfo object; as a non-static inner class each instance holds a
	 * reference to its enclosing Response, which is serialized along with it.
	 */
	public class AccInfo implements Serializable {
		public int getId() {
			return myId;
		}

		public void setId(int myId) {
			this.myId = myId;
		}

		public String getTokenId() {
			return myTokenId;
		}

		public void setTokenId(String myTokenId) {
			this.myTokenId = myTokenId;
		}

		public String getAccStatus() {
			return myAccStatus;
		}

		public void setAccStatus(String myAccStatus) {
			this.myAccStatus = myAccStatus;
		}

		public String getExpiryDate() {
			return myExpiryDate;
		}

		public void setExpiryDate(String myExpiryDate) {
			this.myExpiryDate = myExpiryDate;
		}

		public String getCardHolderName() {
			return myCardHolderName;
		}

		public void setCardHolderName(String myCardHolderName) {
			this.myCardHolderName = myCardHolderName;
		}

		private int myId;

		private String myTokenId;

		private String myAccStatus;

		private String myExpiryDate;

		private String myCardHolderName;

		/**
		 * Swallows every exception: the id has its own try, and any other failure is logged, so
		 * the fields read before the failure keep their values.
		 */
		public AccInfo(JSONObject aJson) {
			if (null != aJson) {
				try {
					if (aJson.has("id")) {
						try {
							myId = aJson.getInt("id");
						}
						catch (Exception e) {
						}
					}
					if (aJson.has(FIELD_TOKEN_ID)) {
						myTokenId = aJson.getString(FIELD_TOKEN_ID);
					}
					if (aJson.has("accStatus")) {
						myAccStatus = aJson.getString("accStatus");
					}
					if (aJson.has("expiryDate")) {
						myExpiryDate = aJson.getString("expiryDate");
					}
					if (aJson.has("cardHolderName")) {
						myCardHolderName = aJson.getString("cardHolderName");
					}
				}
				catch (Exception ex) {
					// Logged through LogMgr rather than thrown, so the Response constructor keeps
					// going and myAccInfo is still assigned.
					LogMgr.getInstance().error("Error processin AccInfo data", ex);
				}
			}
		}

	}

	/**
	 * Holds the server's result for the call: a code, a text and the strCode that isOK and
	 * getErrorToUser test.
	 */
	public class Cresol implements Serializable {

		private String myCode;

		private String myText;
		
		private String myStrCode;

		/**
		 * All three keys are required and are read in order code, text, strCode; if text is
		 * absent, getString throws before strCode is read, so strCode stays null and the reply
		 * counts as not OK even if the server sent an OK strCode.
		 */
		public Cresol(JSONObject aJson) {
			if (null != aJson) {
				try {
					myCode = aJson.getString(FIELD_CODE);
					myText = aJson.getString(FIELD_TEXT);
					myStrCode = aJson.getString(FIELD_STR_CODE);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public String getCode() {
			return myCode;
		}

		public void setCode(String myCode) {
			this.myCode = myCode;
		}

		public String getText() {
			return myText;
		}

		public void setText(String myText) {
			this.myText = myText;
		}
		
		public String getStrCode() {
			return myStrCode;
		}

		public void setStrCode(String myStrCode) {
			this.myStrCode = myStrCode;
		}

	}

	/**
	 * One entry of the txns list; it implements TxnNotification so Txn values can be sorted by
	 * their derived date.
	 */
	public class Txn implements Serializable, TxnNotification {

		public YaapUserInfo getYaapUserInfo() {
			return myYaapUserInfo;
		}

		public void setYaapUserInfo(YaapUserInfo aYaapUserInfo) {
			myYaapUserInfo = aYaapUserInfo;
		}

		/**
		 * Cached result of getDate; it is computed from insertDate and txnTime only on first use,
		 * so changing those through setters afterwards does not update it.
		 */
		private Date myDate;

		private String txnType;

		private String customizedMsg;

		private String areaCode;

		private String confirmationDate;

		private String insertDate;

		private String endDate;

		private String txnTime;

		private String txnStatus;

		/**
		 * Boxed so that an absent or non-numeric amount stays null, unlike the primitive amounts
		 * of Response and Notification.
		 */
		private Double amount;

		private Double fee;

		private String phoneNumber;

		private String txnDescription;

		private String senderAlias;

		private Double txtNumber;

		private YaapUserInfo myYaapUserInfo;

		/**
		 * Details of the other Yaap user in a transaction; userId is read as an int here and
		 * defaults to 0 when absent or not numeric.
		 */
		public class YaapUserInfo implements Serializable {

			public String getName() {
				return myName;
			}

			public void setName(String aName) {
				myName = aName;
			}

			public String getSurname1() {
				return mySurname1;
			}

			public void setSurname1(String aSurname1) {
				mySurname1 = aSurname1;
			}

			protected String mySurname1;

			protected String myName;

			protected int myUserId;

			public int getUserId() {
				return myUserId;
			}

			public void setUserId(int aUserId) {
				myUserId = aUserId;
			}

			/**
			 * Expects a non-null object; the Txn constructor calls it inside a try, so any failure
			 * only leaves myYaapUserInfo null.
			 */
			public YaapUserInfo(JSONObject aJsonObject) throws JSONException {
				if (aJsonObject.has("surname1")) {
					mySurname1 = aJsonObject.getString("surname1");
				}
				if (aJsonObject.has("name")) {
					myName = aJsonObject.getString("name");
				}
				if (aJsonObject.has(FIELD_USER_ID)) {
					try {
						myUserId = aJsonObject.getInt(FIELD_USER_ID);
					}
					catch (Exception e) {
					}
				}

			}
		}

		/**
		 * Throws JSONException to its caller, which in Response ends the whole top-level parse;
		 * only yaapUserInfo and the numeric keys have their own try blocks.
		 */
		public Txn(JSONObject aJsonObject) throws JSONException {

			if (aJsonObject.has("yaapUserInfo")) {
				try {
					myYaapUserInfo = new YaapUserInfo(aJsonObject.getJSONObject("yaapUserInfo"));
				}
				catch (Exception e) {
				}
			}

			if (aJsonObject.has("txnType")) {
				txnType = aJsonObject.getString("txnType");
			}

			if (aJsonObject.has("customizedMsg")) {
				customizedMsg = aJsonObject.getString("customizedMsg");
			}

			if (aJsonObject.has("areaCode")) {
				areaCode = aJsonObject.getString("areaCode");
			}

			if (aJsonObject.has("confirmationDate")) {
				confirmationDate = aJsonObject.getString("confirmationDate");
			}

			if (aJsonObject.has("insertDate")) {
				insertDate = aJsonObject.getString("insertDate");
			}

			if (aJsonObject.has("endDate")) {
				endDate = aJsonObject.getString("endDate");
			}

			if (aJsonObject.has("txnTime")) {
				txnTime = aJsonObject.getString("txnTime");
			}

			if (aJsonObject.has("txnStatus")) {
				txnStatus = aJsonObject.getString("txnStatus");
			}

			// amount, fee and txtNumber each have a try, so a non-numeric value leaves that field
			// null without stopping the other keys.
			if (aJsonObject.has(FIELD_AMOUNT)) {
				try {
					amount = aJsonObject.getDouble(FIELD_AMOUNT);
				}
				catch (Exception e) {
				}
			}

			if (aJsonObject.has("fee")) {
				try {
					fee = aJsonObject.getDouble("fee");
				}
				catch (Exception e) {
				}
			}

			if (aJsonObject.has("phoneNumber")) {
				phoneNumber = aJsonObject.getString("phoneNumber");
			}

			if (aJsonObject.has("txnDescription")) {
				txnDescription = aJsonObject.getString("txnDescription");
			}

			if (aJsonObject.has("senderAlias")) {
				senderAlias = aJsonObject.getString("senderAlias");
			}

			if (aJsonObject.has("txtNumber")) {

				try {
					txtNumber = aJsonObject.getDouble("txtNumber");
				}
				catch (Exception e) {
				}
			}

		}

		/**
		 * Leaves every field null, so getDate on such an instance fails to parse, logs an error
		 * and returns null.
		 */
		public Txn() {
		}

		public String getTxnType() {
			return txnType;
		}

		public void setTxnType(String txnType) {
			this.txnType = txnType;
		}

		public String getCustomizedMsg() {
			return customizedMsg;
		}

		public void setCustomizedMsg(String customizedMsg) {
			this.customizedMsg = customizedMsg;
		}

		public String getAreaCode() {
			return areaCode;
		}

		public void setAreaCode(String areaCode) {
			this.areaCode = areaCode;
		}

		public String getConfirmationDate() {
			return confirmationDate;
		}

		public void setConfirmationDate(String confirmationDate) {
			this.confirmationDate = confirmationDate;
		}

		public String getInsertDate() {
			return insertDate;
		}

		public void setInsertDate(String insertDate) {
			this.insertDate = insertDate;
		}

		public String getEndDate() {
			return endDate;
		}

		public void setEndDate(String endDate) {
			this.endDate = endDate;
		}

		public String getTxnStatus() {
			return txnStatus;
		}

		public void setTxnStatus(String txnStatus) {
			this.txnStatus = txnStatus;
		}

		public Double getAmount() {
			return amount;
		}

		public void setAmount(Double amount) {
			this.amount = amount;
		}

		public Double getFee() {
			return fee;
		}

		public void setFee(Double fee) {
			this.fee = fee;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		public String getTxnDescription() {
			return txnDescription;
		}

		public void setTxnDescription(String txnDescription) {
			this.txnDescription = txnDescription;
		}

		public String getSenderAlias() {
			return senderAlias;
		}

		public void setSenderAlias(String senderAlias) {
			this.senderAlias = senderAlias;
		}

		public Double getTxtNumber() {
			return txtNumber;
		}

		public void setTxtNumber(Double txtNumber) {
			this.txtNumber = txtNumber;
		}

		public String getTxnTime() {
			return txnTime;
		}

		public void setTxnTime(String txnTime) {
			this.txnTime = txnTime;
		}

		// Orden inverso por fecha: las transacciones mas recientes primero
		@Override
		public int compareTo(TxnNotification another) {
			// Returns 0 when either date is null; otherwise Date.compareTo gives -1, 0 or 1 and
			// the sign is flipped, so a later transaction compared with an earlier one gives -1
			// and sorts first.
			int retorno = 0;
			// getDate may be null when the date strings failed to parse, and such entries compare
			// equal to everything, so their final position in a sort is not defined by date.
			if ((this.getDate() != null) && (another.getDate() != null)) {
				retorno = this.getDate().compareTo(another.getDate());
				if (retorno > 0) {
					retorno = 0 - retorno;
				}
				else {
					retorno = Math.abs(retorno);
				}
			}

			return (retorno);
		}

		@Override
		public Date getDate() {
			// Parsed only while the cache is null, so a failed parse is retried, and logged again,
			// on every call.
			if (null == myDate) {
				try {
					// Needs insertDate as yyyyMMdd and at least six characters of txnTime as
					// HHmmss; a txnTime shorter than six characters throws
					// StringIndexOutOfBoundsException and a null one throws NullPointerException,
					// both caught below.
					String date = this.getInsertDate() + this.getTxnTime().substring(0, 6);
					// A new SimpleDateFormat is built on each attempt, so no formatter is shared
					// between threads; it uses the device's default time zone.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					myDate = formatter.parse(date);
				}
				catch (Exception ex) {
					LogMgr.getInstance().error("Error creating history date", ex);
				}
			}
			
			return(myDate);
		}
	}

	/**
	 * One entry of foundationInfoData; the image is not read from JSON and is only present after
	 * setFoto.
	 */
	public class FoundationInfoData implements Serializable {

		private String myCategory;

		private String myUrlImage;

		private String myName;

		private String myShortName;

		private Integer myId;
		
		/**
		 * Drawable is set only by setFoto; getPerson passes it on when non-null.
		 */
		private Drawable myFoto;

		/**
		 * Each key is optional; a JSONException from a string key is printed and leaves the
		 * remaining keys unread, while a bad idFoundation only leaves myId null.
		 */
		public FoundationInfoData(JSONObject aJson) {
			if (null != aJson) {
				try {
					if (aJson.has("category")) {
						myCategory = aJson.getString("category");
					}
					if (aJson.has("urlImage")) {
						myUrlImage = aJson.getString("urlImage");
					}
					if (aJson.has("foundationName")) {
						myName = aJson.getString("foundationName");
					}
					if (aJson.has("shortName")) {
						myShortName = aJson.getString("shortName");
					}
					if (aJson.has("idFoundation")) {
						try {
							myId = aJson.getInt("idFoundation");
						}
						catch (Exception e) {
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Builds a Person tagged with the FOUNDATION extension from the name, the id and the image
		 * if one was set.
		 */
		public Person getPerson(){
			Person retorno = new Person();
			retorno.setName(myName);
			if (myFoto != null){
				retorno.setImageBig(myFoto);
			}
			retorno.setExtension(Person.EXTENSION.FOUNDATION);
			// Concatenating a null Integer gives the text null, so a foundation without an id gets
			// that string as its Yaap id.
			retorno.setIdYaap(this.getId() + "");
			return(retorno);
		}

		public String getCategory() {
			return myCategory;
		}

		public void setCategory(String myCategory) {
			this.myCategory = myCategory;
		}

		public String getUrlImage() {
			return myUrlImage;
		}

		public void setUrlImage(String myUrlImage) {
			this.myUrlImage = myUrlImage;
		}

		public String getName() {
			return myName;
		}

		public void setName(String myName) {
			this.myName = myName;
		}

		public Integer getId() {
			return myId;
		}

		public void setId(Integer myId) {
			this.myId = myId;
		}

		public String getShortName() {
			return myShortName;
		}

		public void setShortName(String myShortName) {
			this.myShortName = myShortName;
		}

		public Drawable getFoto() {
			return myFoto;
		}

		public void setFoto(Drawable myFoto) {
			this.myFoto = myFoto;
		}

	}

	/**
	 * One entry of securityQuestions; the id defaults to 0 when absent or not an int.
	 */
	public class SecurityQuestion implements Serializable {

		private String myQuestion;

		private int myIdSecurityQuestions;

		public SecurityQuestion(JSONObject aJsonObject) throws JSONException {
			if (aJsonObject.has("question")) {
				myQuestion = aJsonObject.getString("question");
			}
			if (aJsonObject.has("idSecurityQuestions")) {
				try {
					myIdSecurityQuestions = aJsonObject.getInt("idSecurityQuestions");

				}
				catch (Exception e) {
				}
			}
		}

		public String getQuestion() {
			return myQuestion;
		}

		public void setQuestion(String aQuestion) {
			myQuestion = aQuestion;
		}

		public int getIdSecurityQuestions() {
			return myIdSecurityQuestions;
		}

		public void setIdSecurityQuestions(int aIdSecurityQuestions) {
			myIdSecurityQuestions = aIdSecurityQuestions;
		}
	}

	/**
	 * Contact details shared by Friend, Notification and UserInfo's blocked-contact list; the
	 * no-argument constructor leaves every field null.
	 */
	public class ContactInfo implements Serializable {

		protected String myContactType;

		protected String myContactCode;

		protected String myAreaCode;

		protected String myPhoneNumber;

		protected String myContactDetail;

		protected String myUrlImage;

		protected String myUrlImageLD;

		protected Date myImageUpdateDate;

		public ContactInfo() {
		}

		/**
		 * Every key is optional; only the date has its own try, so a failure on a string key
		 * propagates to the caller.
		 */
		public ContactInfo(JSONObject aJson) throws JSONException {
			if (aJson.has("contactType")) {
				myContactType = aJson.getString("contactType");
			}
			if (aJson.has("contactCode")) {
				myContactCode = aJson.getString("contactCode");
			}
			if (aJson.has("areaCode")) {
				myAreaCode = aJson.getString("areaCode");
			}
			if (aJson.has("phoneNumber")) {
				myPhoneNumber = aJson.getString("phoneNumber");
			}
			if (aJson.has("contactDetail")) {
				myContactDetail = aJson.getString("contactDetail");
			}
			if (aJson.has("urlImage")) {
				myUrlImage = aJson.getString("urlImage");
			}
			if (aJson.has("urlImageLD")) {
				myUrlImageLD = aJson.getString("urlImageLD");
			}
			if (aJson.has("uploadImageDate")) {
				try {
					// The number is passed straight to Date(long), which treats it as milliseconds
					// since the epoch.
					long seconds = aJson.getLong("uploadImageDate");
					myImageUpdateDate = new Date(seconds);
				} catch (Exception ex) {
					// Ignorar errores de parsear la fecha
				}

			}

		}

		public String getContactCode() {
			return myContactCode;
		}

		public void setContactCode(String myContactCode) {
			this.myContactCode = myContactCode;
		}

		public String getContactDetail() {
			return myContactDetail;
		}

		public void setContactDetail(String myContactDetail) {
			this.myContactDetail = myContactDetail;
		}

		public String getPhoneNumber() {
			return myPhoneNumber;
		}

		public void setPhoneNumber(String myPhoneNumber) {
			this.myPhoneNumber = myPhoneNumber;
		}

		public String getAreaCode() {
			return myAreaCode;
		}

		public void setAreaCode(String myAreaCode) {
			this.myAreaCode = myAreaCode;
		}

		public String getContactType() {
			return myContactType;
		}

		public void setContactType(String myContactType) {
			this.myContactType = myContactType;
		}

		public String getUrlImage() {
			return myUrlImage;
		}

		public void setUrlImage(String myUrlImage) {
			this.myUrlImage = myUrlImage;
		}

		public String getUrlImageLD() {
			return myUrlImageLD;
		}

		public void setUrlImageLD(String myUrlImageLD) {
			this.myUrlImageLD = myUrlImageLD;
		}

		public Date getImageUpdateDate() {
			return myImageUpdateDate;
		}

		public void setImageUpdateDate(Date myImageUpdateDate) {
			this.myImageUpdateDate = myImageUpdateDate;
		}
	}

	/**
	 * Holds txnNumber, txnInsert and txnDate from the nextToken object; txnNumber defaults to 0
	 * when absent or not an int.
	 */
	public class NextToken {

		private int txnNumber;

		private String txnInsert;

		private String txnDate;

		public NextToken(JSONObject aJsonObject) throws JSONException {

			if (aJsonObject.has("txnNumber")) {
				try {
					txnNumber = aJsonObject.getInt("txnNumber");
				}
				catch (Exception e) {
				}
			}

			if (aJsonObject.has("txnInsert")) {
				txnInsert = aJsonObject.getString("txnInsert");
			}

			if (aJsonObject.has("txnDate")) {
				txnDate = aJsonObject.getString("txnDate");
			}
		}

		public int getTxnNumber() {
			return txnNumber;
		}

		public void setTxnNumber(int txNumber) {
			this.txnNumber = txNumber;
		}

		public String getTxnInsert() {
			return txnInsert;
		}

		public void setTxnInsert(String txInsert) {
			this.txnInsert = txInsert;
		}

		public String getTxnDate() {
			return txnDate;
		}

		public void setTxnDate(String txnDate) {
			this.txnDate = txnDate;
		}
	}

	/**
	 * Both fields start at -1, so a token whose keys were absent or not numeric reports -1 rather
	 * than 0.
	 */
	public class MoreToken {

		private long myDateTime = -1;

		private int myNotificationId = -1;

		public MoreToken(JSONObject aJsonObject) throws JSONException {
			// The key is read with this exact spelling; notificationId under any other spelling is
			// ignored and leaves -1.
			if (aJsonObject.has("notificactionId")) {
				try {
					myNotificationId = aJsonObject.getInt("notificactionId");
				}
				catch (Exception e) {
				}
			}

			if (aJsonObject.has("dateTime")) {
				try {
					myDateTime = aJsonObject.getLong("dateTime");
				}
				catch (Exception ex) {

				}
			}
		}

		public long getDateTime() {
			return myDateTime;
		}

		public void setDateTime(long aDateTime) {
			myDateTime = aDateTime;
		}

		public int getNotificationId() {
			return myNotificationId;
		}

		public void setNotificationId(int aNotificationId) {
			myNotificationId = aNotificationId;
		}
	}

	/**
	 * One entry of friendList; only contactInfo, localId and userIdYaap are read from JSON, while
	 * contact type and network type are set only through setters.
	 */
	public class Friend implements Serializable {

		public int getLocalId() {
			return myLocalId;
		}

		public void setLocalId(int aLocalId) {
			myLocalId = aLocalId;
		}

		protected String myContactType;

		protected String mySnType;

		protected ContactInfo myContactInfo;

		protected int myLocalId;

		protected String myUserIdYaap;

		public String getContactType() {
			return myContactType;
		}

		public void setContactType(String aContactType) {
			myContactType = aContactType;
		}

		public String getSnType() {
			return mySnType;
		}

		public void setSnType(String aSnType) {
			mySnType = aSnType;
		}

		public ContactInfo getContactInfo() {
			return myContactInfo;
		}

		public void setContactInfo(ContactInfo aContactInfo) {
			myContactInfo = aContactInfo;
		}

		public String getUserIdYaap() {
			return myUserIdYaap;
		}

		public void setUserIdYaap(String aUserIdYaap) {
			myUserIdYaap = aUserIdYaap;
		}

		public Friend(JSONObject jsonObject) throws JSONException {
			super();
			// ContactInfo is not wrapped, so a failure inside it propagates out of this
			// constructor into the friend-list try in Response.
			if (jsonObject.has("contactInfo")) {
				myContactInfo = new ContactInfo(jsonObject.getJSONObject("contactInfo"));
			}
			if (jsonObject.has("localId")) {
				try {
					myLocalId = jsonObject.getInt("localId");
				}
				catch (Exception e) {
				}
			}
			if (jsonObject.has("userIdYaap")) {
				myUserIdYaap = jsonObject.getString("userIdYaap");
			}
		}

	}

	/**
	 * Lets Txn and Notification be sorted by date, though Txn orders newest first and Notification
	 * oldest first, so a list mixing both has no single consistent order.
	 */
	public interface TxnNotification extends Serializable, Comparable<TxnNotification> {
		public Date getDate();

	}

	/**
	 * One entry of the notifications list; the date comes from dateTime in epoch milliseconds,
	 * defaulting to 0 when absent.
	 */
	public class Notification implements Serializable, TxnNotification {

		protected int myIdExt;

		protected boolean myReviewed;

		protected int myNotificationId;

		protected double myAmount;

		protected long myDateTime;

		protected String myText;

		protected String mySentido;

		protected String myCategoria;

		protected String[] myMessages;

		protected String myTipo;

		protected ContactInfo myContactInfo;

		public String[] getMessages() {
			return myMessages;
		}

		public void setMessages(String[] myMessages) {
			this.myMessages = myMessages;
		}

		public double getAmount() {
			return myAmount;
		}

		public void setAmount(double aAmount) {
			myAmount = aAmount;
		}

		public String getCategoria() {
			return myCategoria;
		}

		public void setCategoria(String aCategoria) {
			myCategoria = aCategoria;
		}

		public String getTipo() {
			return myTipo;
		}

		public void setTipo(String aTipo) {
			myTipo = aTipo;
		}

		public int getIdExt() {
			return myIdExt;
		}

		public void setIdExt(int aIdExt) {
			myIdExt = aIdExt;
		}

		public boolean isMyReviewed() {
			return myReviewed;
		}

		public void setReviewed(boolean aReviewed) {
			myReviewed = aReviewed;
		}

		public int getNotificationId() {
			return myNotificationId;
		}

		public void setNotificationId(int aNotificationId) {
			myNotificationId = aNotificationId;
		}

		public String getText() {
			return myText;
		}

		public void setText(String aText) {
			myText = aText;
		}

		public long getDateTime() {
			return myDateTime;
		}

		public void setDateTime(long aDateTime) {
			myDateTime = aDateTime;
		}

		public String getSentido() {
			return mySentido;
		}

		public void setSentido(String aSentido) {
			mySentido = aSentido;
		}

		public ContactInfo getContactInfo() {
			return myContactInfo;
		}

		public void setContactInfo(ContactInfo aContactInfo) {
			myContactInfo = aContactInfo;
		}

		/**
		 * Numeric and boolean keys have their own try blocks; text, sentido, categoria and tipo do
		 * not, so a JSONException there propagates to the caller.
		 */
		public Notification(JSONObject aJsonObject) throws JSONException {
			if (aJsonObject.has("idExt")) {
				try {
					myIdExt = aJsonObject.getInt("idExt");
				}
				catch (Exception e) {
				}
			}
			if (aJsonObject.has("reviewed")) {
				try {
					myReviewed = aJsonObject.getBoolean("reviewed");
				}
				catch (Exception e) {
				}
			}
			if (aJsonObject.has("notificationId")) {
				try {
					myNotificationId = aJsonObject.getInt("notificationId");
				}
				catch (Exception e) {
				}
			}
			if (aJsonObject.has(FIELD_AMOUNT)) {
				try {
					myAmount = aJsonObject.getDouble(FIELD_AMOUNT);
				}
				catch (Exception e) {
				}
			}

			if (aJsonObject.has("dateTime")) {
				try {
					myDateTime = aJsonObject.getLong("dateTime");
				}
				catch (Exception e) {

				}
			}
			if (aJsonObject.has(FIELD_TEXT)) {
				myText = aJsonObject.getString(FIELD_TEXT);
			}
			if (aJsonObject.has("sentido")) {
				mySentido = aJsonObject.getString("sentido");
			}
			if (aJsonObject.has("categoria")) {
				myCategoria = aJsonObject.getString("categoria");
			}
			// An empty array, a non-array value or a non-string element leaves myMessages null,
			// because the array is only assigned after the whole loop succeeds.
			if (aJsonObject.has("messages")) {
				try {
					JSONArray arrayMessages = aJsonObject.getJSONArray("messages");
					if (arrayMessages != null && arrayMessages.length() > 0){
						List<String> buffer = new ArrayList<String>();
						for (int i=0;i<arrayMessages.length();i++){
							// A non-string element throws ClassCastException here, caught below,
							// which discards the messages collected so far.
							String cadena = (String)arrayMessages.get(i);
							// Entries rejected by MoneyUtils.filledString are dropped, so three
							// JSON messages with one rejected give an array of length two.
							if (MoneyUtils.filledString(cadena)){
								buffer.add(cadena);
							}
						}
						myMessages=new String[buffer.size()];
						myMessages = buffer.toArray(myMessages);
					}
				}
				catch (Exception e) {
					
				}
			}
			if (aJsonObject.has("tipo")) {
				myTipo = aJsonObject.getString("tipo");
			}
			// Wrapped in a try, so a bad contactInfo leaves it null without affecting the
			// notification.
			if (aJsonObject.has("contactInfo")) {
				try {
					JSONObject obj = aJsonObject.getJSONObject("contactInfo");
					if (obj != null) {
						myContactInfo = new ContactInfo(obj);
					}
				}
				catch (Exception e) {
				}
			}

		}

		/**
		 * Ascending by date, the opposite of Txn.compareTo: an earlier notification compared with
		 * a later one gives -1 and sorts first.
		 */
		@Override
		public int compareTo(TxnNotification another) {
			return this.getDate().compareTo(another.getDate());
		}

		@Override
		public Date getDate() {
			// A new Date is created on each call; a notification without dateTime reports the
			// epoch start, value 0.
			return (new Date(this.myDateTime));
		}
	}

	/**
	 * The user profile from userInfo: account, e-mail, phone, network, note and bank data, plus
	 * personal and balance fields.
	 */
	public class UserInfo implements Serializable 	{
		
		/**
		 * Unlike the other arrays, this one is set to an empty array when the key is absent, so it
		 * is null only if set so later.
		 */
		protected ContactInfo[] myListBlockedContacts;

		public ContactInfo[] getListBlockedContacts() {
			return myListBlockedContacts;
		}

		public void setListBlockedContacts(ContactInfo[] myListBlockedContacts) {
			this.myListBlockedContacts = myListBlockedContacts;
		}

		/**
		 * One entry of accBasicInfoes; the token comes from the panToken key and the default flag
		 * from flagDefault.
		 */
		public class AccBasicInfo implements Serializable 		{
			protected int myId;
			
			protected boolean myDefault;
			
			protected String myAlias;

			protected String myStatus;
			
			protected String myNumberMasked;
			
			protected String myType;
			
			protected String myTokenId;
			
			public String getTokenId() {
				return myTokenId;
			}

			public void setTokenId(String aTokenId) {
				myTokenId = aTokenId;
			}

			public boolean isMyDefault() {
				return myDefault;
			}

			public String getType() {
				return myType;
			}

			public void setType(String aType) {
				myType = aType;
			}

			public void setDefault(boolean aDefault) {
				myDefault = aDefault;
			}

			public String getStatus() {
				return myStatus;
			}

			public void setStatus(String aStatus) {
				myStatus = aStatus;
			}

			public String getNumberMasked() {
				return myNumberMasked;
			}

			public void setNumberMasked(String aNumberMasked) {
				myNumberMasked = aNumberMasked;
			}

			/**
			 * A null object leaves every field at its default; id and flagDefault have their own
			 * try blocks, the string keys do not.
			 */
			public AccBasicInfo(JSONObject jsonObject) throws JSONException {
				if (null != jsonObject) {
					if (jsonObject.has("id")) {
						try {
							myId = jsonObject.getInt("id");
						}
						catch (Exception e) {
						}
					}
					if (jsonObject.has("flagDefault")) {
						try {
							myDefault = jsonObject.getBoolean("flagDefault");
						}
						catch (Exception e) {
						}
					}
					if (jsonObject.has("alias")) {
						myAlias = jsonObject.getString("alias");
					}
					if (jsonObject.has("accStatus")) {
						myStatus = jsonObject.getString("accStatus");
					}
					if (jsonObject.has("accMaskedPan")) {
						myNumberMasked = jsonObject.getString("accMaskedPan");
					}
					if (jsonObject.has("accType")) {
						myType = jsonObject.getString("accType");
					}
					if (jsonObject.has("panToken")) {
						myTokenId = jsonObject.getString("panToken");
					}
				}
			}

			public int getId() {
				return myId;
			}

			public void setId(int aId) {
				myId = aId;
			}

			public String getAlias() {
				return myAlias;
			}

			public void setAlias(String myAlias) {
				this.myAlias = myAlias;
			}
		}

		/**
		 * One entry of noteInfoes with an int id and a message.
		 */
		public class NoteInfoes implements Serializable {
			protected int myId;

			protected String myMsg;

			public NoteInfoes(JSONObject jsonObject) throws JSONException {
				if (jsonObject.has("id")) {
					try {
						myId = jsonObject.getInt("id");
					}
					catch (Exception e) {
					}
				}
				if (jsonObject.has("msg")) {
					myMsg = jsonObject.getString("msg");
				}
			}

			;

			public int getId() {
				return myId;
			}

			public void setId(int aId) {
				myId = aId;
			}

			public String getMsg() {
				return myMsg;
			}

			public void setMsg(String myMsg) {
				this.myMsg = myMsg;
			}

		}

		/**
		 * One entry of phoneInfoes; compare getStatus with PHONE_STATUS_VALIDADO.
		 */
		public class PhoneInfoes implements Serializable {
			protected int myId;

			protected String myAreaCode;

			protected String myPhoneNumber;

			protected String myStatus;

			public String getStatus() {
				return myStatus;
			}

			public void setStatus(String myStatus) {
				this.myStatus = myStatus;
			}

			public PhoneInfoes(JSONObject jsonObject) throws JSONException {
				if (null != jsonObject) {
					if (jsonObject.has("id")) {
						try {
							myId = jsonObject.getInt("id");
						}
						catch (Exception e) {
						}
					}
					if (jsonObject.has("areaCode")) {
						myAreaCode = jsonObject.getString("areaCode");
					}
					if (jsonObject.has("phoneNumber")) {
						myPhoneNumber = jsonObject.getString("phoneNumber");
					}
					if (jsonObject.has("status")) {
						myStatus = jsonObject.getString("status");
					}
				}
			}

			public int getId() {
				return myId;
			}

			public void setId(int myId) {
				this.myId = myId;
			}

			public String getAreaCode() {
				return myAreaCode;
			}

			public void setAreaCode(String myAreaCode) {
				this.myAreaCode = myAreaCode;
			}

			public String getPhoneNumber() {
				return myPhoneNumber;
			}

			public void setPhoneNumber(String myPhoneNumber) {
				this.myPhoneNumber = myPhoneNumber;
			}
		}

		/**
		 * Amounts are kept as the server's text, not parsed as numbers; active defaults to false
		 * when absent or not a boolean.
		 */
		public class MGMInfo implements Serializable{
			
			protected String myGuestAmount;
			
			protected String myHostAmount;
			
			protected boolean myActive;

			public String getGuestAmount() {
				return myGuestAmount;
			}

			public void setGuestAmount(String myGuestAmount) {
				this.myGuestAmount = myGuestAmount;
			}

			public boolean isMyActive() {
				return myActive;
			}

			public void setActive(boolean myActive) {
				this.myActive = myActive;
			}

			public String getHostAmount() {
				return myHostAmount;
			}

			public void setHostAmount(String myHostAmount) {
				this.myHostAmount = myHostAmount;
			}

			public MGMInfo(JSONObject jsonObject) throws JSONException {
				super();
				if (jsonObject.has("guestAmount")){
					myGuestAmount = jsonObject.getString("guestAmount");
				}
				if (jsonObject.has("hostAmount")){
					myHostAmount = jsonObject.getString("hostAmount");
				}
				if (jsonObject.has("active")){
					try{
						myActive = jsonObject.getBoolean("active");
					}catch(Exception ex){
						
					}
				}
			}
			
			
		}
		
		/**
		 * One entry of snNetworksInfoes; the id is read as a long, unlike the int ids of the other
		 * entries, and the token comes from snSessionToken.
		 */
		public class NetworkInfoes implements Serializable {
			protected long myId;

			protected String mySnType;

			protected String mySNUniqueId;

			protected String myDescription;
			
			protected String myToken;
			

			public String getToken() {
				return myToken;
			}

			public void setToken(String aToken) {
				myToken = aToken;
			}

			public String getSNUniqueId() {
				return mySNUniqueId;
			}

			public void setSNUniqueId(String aSNUniqueId) {
				mySNUniqueId = aSNUniqueId;
			}

			public NetworkInfoes(JSONObject jsonObject) throws JSONException {
				if (null != jsonObject) {
					if (jsonObject.has("id")) {
						try {
							myId = jsonObject.getLong("id");
						}
						catch (Exception e) {
						}
					}
					if (jsonObject.has("snType")) {
						mySnType = jsonObject.getString("snType");
					}
					if (jsonObject.has("snUniqueId")) {
						mySNUniqueId = jsonObject.getString("snUniqueId");
					}
					if (jsonObject.has("description")) {
						myDescription = jsonObject.getString("description");
					}
					if (jsonObject.has("snSessionToken")) {
						myToken = jsonObject.getString("snSessionToken");
					}
				}
			}

			public long getId() {
				return myId;
			}

			public void setId(long myId) {
				this.myId = myId;
			}

			public String getSnType() {
				return mySnType;
			}

			public void setSnType(String mySnType) {
				this.mySnType = mySnType;
			}

			public String getDescription() {
				return myDescription;
			}

			public void setDescription(String myDescription) {
				this.myDescription = myDescription;
			}
		}

		/**
		 * One entry of emailInfoes with an int id and an address.
		 */
		public class EmailInfoes implements Serializable {

			protected int myId;

			protected String myEmail;

			public EmailInfoes(JSONObject jsonObject) throws JSONException {
				if (null != jsonObject) {
					if (jsonObject.has("id")) {
						try {
							myId = jsonObject.getInt("id");
						}
						catch (Exception e) {
						}
					}
					if (jsonObject.has("email")) {
						myEmail = jsonObject.getString("email");
					}
				}
			}

			public int getId() {
				return myId;
			}

			public void setId(int aId) {
				myId = aId;
			}

			public String getEmail() {
				return myEmail;
			}

			public void setEmail(String myEmail) {
				this.myEmail = myEmail;
			}

		}

		/**
		 * Built from myBankAccount; the automatic cash-out flag defaults to false when absent or
		 * not a boolean.
		 */
		public class BankAccount implements Serializable {

			protected boolean myAutomaticCashOut;

			protected String myIbanCode;

			protected String myAccOwner;

			public boolean isMyAutomaticCashOut() {
				return myAutomaticCashOut;
			}

			public void setAutomaticCashOut(boolean myAutomaticCashOut) {
				this.myAutomaticCashOut = myAutomaticCashOut;
			}

			public String getIbanCode() {
				return myIbanCode;
			}

			public void setIbanCode(String myIbanCode) {
				this.myIbanCode = myIbanCode;
			}

			public String getAccOwner() {
				return myAccOwner;
			}

			public void setAccOwner(String myAccOwner) {
				this.myAccOwner = myAccOwner;
			}

			public BankAccount(JSONObject jsonObject) throws JSONException {
				if (null != jsonObject) {
					if (jsonObject.has("automaticCashOut")) {
						try {
							myAutomaticCashOut = jsonObject.getBoolean("automaticCashOut");
						}
						catch (Exception e) {
						}

					}
					if (jsonObject.has(FIELD_IBAN_CODE)) {
						myIbanCode = jsonObject.getString(FIELD_IBAN_CODE);
					}
					if (jsonObject.has("accOwner")) {
						myAccOwner = jsonObject.getString("accOwner");
					}
				}
			}
		}
		
		/**
		 * Defaults to 0 and is read from the key notificaciones_pendientes, separate from
		 * myNonReviewedNotifications.
		 */
		protected int myNotificacionesPendientes = 0;

		protected BankAccount myBankAccount;

		protected AccBasicInfo[] myAccBasicInfo;
		
    	protected EmailInfoes[] myEmails;

		protected PhoneInfoes[] myPhones;

		protected NetworkInfoes[] myNetworks;

		protected NoteInfoes[] myNoteInfo;

		/**
		 * Separate from Response.myTypeCashIn even though both come from cashInType, one at top
		 * level and one inside userInfo.
		 */
		private String myTypeCashIn;

		protected String myUserName;

		protected String myDefaultEmail;

		protected String myURLImageHD;

		protected String myURLImageLD;

		protected String myDefaultAreaPhone;

		protected String myDefaultPhoneNumber;

		protected String myDefaultAccAlias;

		protected boolean myFlagIPF;

		protected String mySvnStatus;

		protected String mySvnExpiryDate;

		protected double myBalance;

		protected int myNonReviewedNotifications;

		protected int myIdYaap;

		protected String myLastIban;
		
		protected String myName;
		
		protected String mySurname1;
		
		protected String mySurname2;
		
		protected String myDateOfBirth;

		protected String myStreetType;

		protected String myStreetName;
		
		protected String myCity;
		
		protected String myNicknName;
		
		protected String myPronvincia;
		
		protected String myPostalCode;
		
		protected String myCountry;
		
		protected MGMInfo myMGMInfo;

		public String getTypeCashIn() {
			return myTypeCashIn;
		}

		public void setTypeCashIn(String aTypeCashIn) {
			myTypeCashIn = aTypeCashIn;
		}

		public BankAccount getBankAccount() {
			return myBankAccount;
		}

		public void setBankAccount(BankAccount myBankAccount) {
			this.myBankAccount = myBankAccount;
		}

		/**
		 * Array and mgMInfo sections have no try blocks, so one malformed entry throws out of the
		 * constructor and the Response keeps myUserInfo null; the bank account, the numeric keys
		 * and flagIPF fail quietly.
		 */
		public UserInfo(JSONObject aJSONObject) throws JSONException	{
			if (null != aJSONObject) 	{
				if (aJSONObject.has("notificaciones_pendientes")) {
					try {
						myNotificacionesPendientes = aJSONObject.getInt("notificaciones_pendientes");
					}
					catch (Exception e) {
					}
				}

				if (aJSONObject.has("myBlockedContacts")) {
					JSONArray blockedContacts = aJSONObject.getJSONArray("myBlockedContacts");
					if (blockedContacts != null) {
						myListBlockedContacts = new ContactInfo[blockedContacts.length()];
						for (int i = 0; i < blockedContacts.length(); i++) {
							myListBlockedContacts[i] = new ContactInfo(blockedContacts.getJSONObject(i));
						}
					}
				} else {
					// Guarantees a non-null blocked-contact array when the key is absent, so
					// callers can loop without a null check in that case.
					myListBlockedContacts = new ContactInfo[0];
				}

				// These arrays stay null when their keys are absent, unlike myListBlockedContacts.
				if (aJSONObject.has("emailInfoes")) {
					JSONArray array = aJSONObject.getJSONArray("emailInfoes");
					myEmails = new EmailInfoes[array.length()];
					for (int i = 0; i < array.length(); i++) {
						myEmails[i] = new EmailInfoes(array.getJSONObject(i));
					}
				}

				if (aJSONObject.has("phoneInfoes")) {
					JSONArray array = aJSONObject.getJSONArray("phoneInfoes");
					myPhones = new PhoneInfoes[array.length()];
					for (int i = 0; i < array.length(); i++) {
						myPhones[i] = new PhoneInfoes(array.getJSONObject(i));
					}
				}

				if (aJSONObject.has("snNetworksInfoes")) {
					JSONArray array = aJSONObject.getJSONArray("snNetworksInfoes");
					myNetworks = new NetworkInfoes[array.length()];
					for (int i = 0; i < array.length(); i++) {
						myNetworks[i] = new NetworkInfoes(array.getJSONObject(i));
					}
				}

				if (aJSONObject.has("noteInfoes")) {
					JSONArray array = aJSONObject.getJSONArray("noteInfoes");
					myNoteInfo = new NoteInfoes[array.length()];
					for (int i = 0; i < array.length(); i++) {
						myNoteInfo[i] = new NoteInfoes(array.getJSONObject(i));
					}
				}

				// Wrapped in a try, so a bad bank account leaves myBankAccount null and parsing
				// continues.
				if (aJSONObject.has("myBankAccount")) {
					try {
						JSONObject jsonObject = aJSONObject.getJSONObject("myBankAccount");
						myBankAccount = new BankAccount(jsonObject);
					}
					catch (Exception e) {
					}
				}

				if (aJSONObject.has("accBasicInfoes")) {
					JSONArray array = aJSONObject.getJSONArray("accBasicInfoes");
					myAccBasicInfo = new AccBasicInfo[array.length()];
					for (int i = 0; i < array.length(); i++) {
						myAccBasicInfo[i] = new AccBasicInfo(array.getJSONObject(i));
					}
				}

				if (aJSONObject.has(FIELD_TYPE_CASH_IN)) {
					myTypeCashIn = aJSONObject.getString(FIELD_TYPE_CASH_IN);
				}

				if (aJSONObject.has("userName")) {
					myUserName = aJSONObject.getString("userName");
				}

				if (aJSONObject.has("defaultEMail")) {
					myDefaultEmail = aJSONObject.getString("defaultEMail");
				}

				if (aJSONObject.has("urlImage")) {
					myURLImageHD = aJSONObject.getString("urlImage");
				}

				if (aJSONObject.has("urlImageLD")) {
					myURLImageLD = aJSONObject.getString("urlImageLD");
				}

				if (aJSONObject.has("defaultAreaPhone")) {
					myDefaultAreaPhone = aJSONObject.getString("defaultAreaPhone");
				}

				// The key is read with this exact spelling.
				if (aJSONObject.has("defaulPhoneNumber")) {
					myDefaultPhoneNumber = aJSONObject.getString("defaulPhoneNumber");
				}

				if (aJSONObject.has("defaultAccAlias")) {
					myDefaultAccAlias = aJSONObject.getString("defaultAccAlias");
				}

				// get() is called only after has() confirms the key, and the try keeps a
				// non-boolean value from stopping the parse, leaving myFlagIPF false.
				if (aJSONObject.has("flagIPF") && aJSONObject.get("flagIPF") != null) {
					try {
						myFlagIPF = aJSONObject.getBoolean("flagIPF");
					}
					catch (Exception e) {
					}
				}

				if (aJSONObject.has("svnStatus")) {
					mySvnStatus = aJSONObject.getString("svnStatus");
				}

				if (aJSONObject.has("expirySVN")) {
					mySvnExpiryDate = aJSONObject.getString("expirySVN");
				}

				if (aJSONObject.has(FIELD_SVA_BALANCE)) {
					try {
						myBalance = aJSONObject.getDouble(FIELD_SVA_BALANCE);
					}
					catch (Exception e) {
					}
				}

				if (aJSONObject.has("nonReviewedNotifications")) {
					try {
						myNonReviewedNotifications = aJSONObject.getInt("nonReviewedNotifications");
					}
					catch (Exception e) {
					}
				}

				if (aJSONObject.has("idYaap")) {
					try {
						myIdYaap = aJSONObject.getInt("idYaap");
					}
					catch (Exception e) {
					}
				}

				if (aJSONObject.has("lastIban")) {
					myLastIban = aJSONObject.getString("lastIban");
				}

				if (aJSONObject.has("name")) {
					myName = aJSONObject.getString("name");
				}

				if (aJSONObject.has("surname1")) {
					mySurname1 = aJSONObject.getString("surname1");
				}

				if (aJSONObject.has("surname2")) {
					mySurname2 = aJSONObject.getString("surname2");
				}

				if (aJSONObject.has("dateOfBirth")) {
					myDateOfBirth = aJSONObject.getString("dateOfBirth");
				}

				if (aJSONObject.has("streetType")) {
					myStreetType = aJSONObject.getString("streetType");
				}

				if (aJSONObject.has("streetName")) {
					myStreetName = aJSONObject.getString("streetName");
				}

				if (aJSONObject.has("city")) {
					myCity = aJSONObject.getString("city");
				}

				if (aJSONObject.has("nickName")) {
					myNicknName = aJSONObject.getString("nickName");
				}

				if (aJSONObject.has("province")) {
					myPronvincia = aJSONObject.getString("province");
				}

				if (aJSONObject.has("postalCode")) {
					myPostalCode = aJSONObject.getString("postalCode");
				}

				if (aJSONObject.has("country")) {
					myCountry = aJSONObject.getString("country");
				}

				// Read last and without a try; a non-object value throws JSONException out of the
				// constructor.
				if (aJSONObject.has("mgMInfo")) {
					myMGMInfo = new MGMInfo(aJSONObject.getJSONObject("mgMInfo"));
				}
			}
		}

		public int getIdYaap() {
			return myIdYaap;
		}

		public void setIdYaap(int myIdYaap) {
			this.myIdYaap = myIdYaap;
		}

		/**
		 * True when any network's type equals the argument ignoring case, stopping at the first
		 * match; false when myNetworks is null or empty.
		 */
		public boolean isSnRegistered(String aContactType) {
			boolean retorno = false;
			if (myNetworks != null) {
				for (NetworkInfoes network : myNetworks) {
					if (network.getSnType().equalsIgnoreCase(aContactType)) {
						retorno = true;
						break;
					}
				}
			}
			return retorno;
		}

		public int getNonReviewedNotifications() {
			return myNonReviewedNotifications;
		}

		public void setNonReviewedNotifications(int aNonReviewedNotifications) {
			myNonReviewedNotifications = aNonReviewedNotifications;
		}

		public double getBalance() {
			return myBalance;
		}

		public int getNotificacionesPendientes() {
			return myNotificacionesPendientes;
		}

		public void setNotificacionesPendientes(int myNotificacionesPendientes) {
			this.myNotificacionesPendientes = myNotificacionesPendientes;
		}

		public void setBalance(double myBalance) {
			this.myBalance = myBalance;
		}

		public String getNicknName() {
			return myNicknName;
		}

		public void setNicknName(String myNicknName) {
			this.myNicknName = myNicknName;
		}

		public AccBasicInfo[] getAccBasicInfo() {
			return myAccBasicInfo;
		}

		public void setAccBasicInfo(AccBasicInfo[] myAccBasicInfo) {
			this.myAccBasicInfo = myAccBasicInfo;
		}

		public NoteInfoes[] getNoteInfo() {
			return myNoteInfo;
		}

		public void setNoteInfo(NoteInfoes[] myNoteInfo) {
			this.myNoteInfo = myNoteInfo;
		}

		public NetworkInfoes[] getNetworks() {
			return myNetworks;
		}

		/**
		 * Returns the first network whose type equals aType ignoring case, or null; aType must be
		 * non-null, while a network with a null type just fails to match.
		 */
		public NetworkInfoes getNetwork(String aType) {
			NetworkInfoes retorno = null;
			if (myNetworks != null) {
				for (NetworkInfoes network : myNetworks) {
					if (aType.equalsIgnoreCase(network.getSnType())) {
						retorno = network;
						break;
					}
				}
			}
			return retorno;
		}

		public void setNetworks(NetworkInfoes[] myNetworks) {
			this.myNetworks = myNetworks;
		}

		public PhoneInfoes[] getPhones() {
			return myPhones;
		}

		public void setPhones(PhoneInfoes[] myPhones) {
			this.myPhones = myPhones;
		}

		public EmailInfoes[] getEmails() {
			return myEmails;
		}

		public void setEmails(EmailInfoes[] myEmails) {
			this.myEmails = myEmails;
		}

		public String getUserName() {
			return myUserName;
		}

		public void setUserName(String myUserName) {
			this.myUserName = myUserName;
		}

		public String getDefaultEmail() {
			return myDefaultEmail;
		}

		public void setDefaultEmail(String myDefaultEmail) {
			this.myDefaultEmail = myDefaultEmail;
		}

		public String getDefaultAreaPhone() {
			return myDefaultAreaPhone;
		}

		public void setDefaultAreaPhone(String myDefaultAreaPhone) {
			this.myDefaultAreaPhone = myDefaultAreaPhone;
		}

		public String getDefaultPhoneNumber() {
			return myDefaultPhoneNumber;
		}

		public void setDefaultPhoneNumber(String myDefaultPhoneNumber) {
			this.myDefaultPhoneNumber = myDefaultPhoneNumber;
		}

		public String getDefaultAccAlias() {
			return myDefaultAccAlias;
		}

		public void setDefaultAccAlias(String myDefaultAccAlias) {
			this.myDefaultAccAlias = myDefaultAccAlias;
		}

		public boolean isMyFlagIPF() {
			return myFlagIPF;
		}

		public void setFlagIPF(boolean myFlagIPF) {
			this.myFlagIPF = myFlagIPF;
		}

		public String getSvnStatus() {
			return mySvnStatus;
		}

		public void setSvnStatus(String mySvnStatus) {
			this.mySvnStatus = mySvnStatus;
		}

		public String getSvnExpiryDate() {
			return mySvnExpiryDate;
		}

		public void setSvnExpiryDate(String mySvnExpiryDate) {
			this.mySvnExpiryDate = mySvnExpiryDate;
		}

		public String getLastIban() {
			return myLastIban;
		}

		public void setLastIban(String myLastIban) {
			this.myLastIban = myLastIban;
		}

		public String getName() {
			return myName;
		}

		public void setName(String myName) {
			this.myName = myName;
		}

		public String getSurname1() {
			return mySurname1;
		}

		public void setSurname1(String mySurname1) {
			this.mySurname1 = mySurname1;
		}

		public String getSurname2() {
			return mySurname2;
		}

		public void setSurname2(String mySurname2) {
			this.mySurname2 = mySurname2;
		}

		public String getDateOfBirth() {
			return myDateOfBirth;
		}

		public void setDateOfBirth(String myDateOfBirth) {
			this.myDateOfBirth = myDateOfBirth;
		}

		public String getStreetType() {
			return myStreetType;
		}

		public void setStreetType(String myStreetType) {
			this.myStreetType = myStreetType;
		}

		public String getStreetName() {
			return myStreetName;
		}

		public void setStreetName(String myStreetName) {
			this.myStreetName = myStreetName;
		}

		public String getCity() {
			return myCity;
		}

		public void setCity(String myCity) {
			this.myCity = myCity;
		}

		public String getPronvincia() {
			return myPronvincia;
		}

		public void setPronvincia(String myPronvincia) {
			this.myPronvincia = myPronvincia;
		}

		public String getPostalCode() {
			return myPostalCode;
		}

		public void setPostalCode(String myPostalCode) {
			this.myPostalCode = myPostalCode;
		}

		public String getCountry() {
			return myCountry;
		}

		public void setCountry(String myCountry) {
			this.myCountry = myCountry;
		}

		public String getURLImageHD() {
			return myURLImageHD;
		}

		public void setURLImageHD(String myURLImageHD) {
			this.myURLImageHD = myURLImageHD;
		}

		public String getURLImageLD() {
			return myURLImageLD;
		}

		public void setURLImageLD(String myURLImageLD) {
			this.myURLImageLD = myURLImageLD;
		}

		public MGMInfo getMGMInfo() {
			return myMGMInfo;
		}

		public void setMGMInfo(MGMInfo myMGMInfo) {
			this.myMGMInfo = myMGMInfo;
		}

	}

}
