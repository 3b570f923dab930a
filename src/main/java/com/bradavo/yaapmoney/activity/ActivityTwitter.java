package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

import twitter.Twitter;

/**
 * Links the user's Twitter account: signs in, keeps the token, secret and user id where MoneyUtils
 * reads them, registers the network on the server and starts loading the friends. Returns RESULT_OK
 * once linked, RESULT_CANCELED otherwise.
 */
public class ActivityTwitter extends AbstractActivity {

	private static final int PETICION_ADD_SN_USER = 0;

	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityTwitter.this);
			if (msg.arg1 == PETICION_ADD_SN_USER && (msg.what == 1000
					|| (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
				MoneyUtils.getInstance().refreshTWList();
				setResult(RESULT_OK);
				finish();
			} else {
				// Not linked on the server: the tokens go too, as when unlinking in Settings.
				saveTokens(null);
				String error = msg.obj instanceof Response ? ((Response) msg.obj).getErrorToUser() : getString(R.string.api_rest_error_comm);
				new AlertDialog.Builder(ActivityTwitter.this).setTitle(R.string.app_name).setMessage(error).setCancelable(false)
						.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_CANCELED);
								finish();
							}
						}).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) {
			return;
		}
		setContentView(R.layout.activity_twitter);
		if (savedInstanceState == null) {
			Twitter.Session session = Twitter.signIn();
			if (session == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			saveTokens(session);
			MoneyUtils.getInstance().getCommMgr().addSnUser(session.userId, session.screenName, null, null, "TWITTER",
					session.token, session.screenName, myHandler, PETICION_ADD_SN_USER, this, null);
		}
	}

	/** Stores the session's keys, or removes them when null. */
	private void saveTokens(Twitter.Session aSession) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MoneyUtils.getInstance().getContext()).edit();
		if (aSession != null) {
			prefs.putString(MoneyUtils.getInstance().getPreferenceTWToken(), aSession.token);
			prefs.putString(MoneyUtils.getInstance().getPreferenceTWSecret(), aSession.secret);
			prefs.putString(MoneyUtils.getInstance().getPreferenceTWUserId(), aSession.userId);
		} else {
			prefs.remove(MoneyUtils.getInstance().getPreferenceTWToken());
			prefs.remove(MoneyUtils.getInstance().getPreferenceTWSecret());
			prefs.remove(MoneyUtils.getInstance().getPreferenceTWUserId());
		}
		prefs.commit();
	}
}
