/*
 * Confirms a pending cash-in or cash-out using state kept in the MoneyUtils singleton: the current
 * operation, the amount and the earlier fee response. When a password is needed it is checked
 * locally, and the matching request is sent with myHandler as the callback. Replies come back as
 * messages whose arg1 holds one of the PETICION codes. On success the user info is refreshed and
 * ActivityCashinCashoutOk opens. When that screen returns, this one reports RESULT_OK and
 * finishes.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.comm.Response.UserInfo.AccBasicInfo;

public class ActivityConfirmacionChashinout extends AbstractActivity {

	/**
	 * Request code for ActivityCashinCashoutOk; it shares the value 0 with PETICION_CASHIN_FEE,
	 * but the two are used in different channels.
	 */
	private static final int ACTIVITY_RESULT_OPERACION_OK = 0;
	/**
	 * The PETICION codes travel as msg.arg1 and tell myHandler which request a reply belongs to.
	 */
	private static final int PETICION_CASHIN_FEE = 0;
	private static final int PETICION_CASHIN_DO = 1;
	private static final int PETICION_CASHOUT_DO = 2;
	private static final int PETICION_GET_USER_INFO = 3;

	TextView myTextViewVasA;
	TextView myTextViewA;
	TextView myTextViewCuentaTarjeta;
	TextView myTextViewCantidad;
	TextView myTextViewCoste;
	TextView myEditTextContrasenia;
	protected TextView myTextViewContrasenia = null;
	protected TextView myTextViewMostrar;

	String myScreenName;
	Response myResponseFee;
	String myIban;
	String myName;

	@Override
	protected void onResume() {
		super.onResume();
		if (!checkSingletonStatus()) {
			return;
		}
	}

	/**
	 * Only the success screen is started from here, so any return from it is treated as a
	 * completed operation and passed up to the caller as RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) {
			return;
		}

		setContentView(R.layout.confirmacion_cashin_cashout);

		overridePendingTransition(R.anim.nextin, R.anim.nextout);

		// The fee response comes from an earlier step; onOk reuses its token id and fee amount in
		// the request it sends.
		myResponseFee = MoneyUtils.getInstance().getResponse();

		myTextViewVasA = (TextView) findViewById(R.id.textViewVas);
		myTextViewA = (TextView) findViewById(R.id.textViewA);
		myTextViewCuentaTarjeta = (TextView) findViewById(R.id.textViewCuentaTarjeta);
		myTextViewCantidad = (TextView) findViewById(R.id.textViewCantidad);
		myTextViewCoste = (TextView) findViewById(R.id.textViewCoste);
		myEditTextContrasenia = (EditText) findViewById(R.id.editTextContrasenia);
		myTextViewContrasenia = (TextView) findViewById(R.id.textViewContrasenia);
		myTextViewMostrar = (TextView) findViewById(R.id.textViewMostrar);
		
		myTextViewMostrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flags are disjoint bits, so adding them equals OR-ing them. Hidden text is
				// CLASS_TEXT plus VARIATION_PASSWORD; any other input type falls to the else
				// branch and becomes hidden again, so each tap flips between the two states.
				if ( myEditTextContrasenia.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT ) {
					myEditTextContrasenia.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD + InputType.TYPE_CLASS_TEXT);
					myTextViewMostrar.setText(R.string.password_ocultar);
				} else {
					myEditTextContrasenia.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
					myTextViewMostrar.setText(R.string.password_mostrar);
				}
			}
		});
		// With the password row hidden, onOk's GONE check lets the operation through without
		// comparing any text.
		if (!MoneyUtils.getInstance().isPasswordNeed()) {
			myTextViewContrasenia.setVisibility(View.GONE);
			myEditTextContrasenia.setVisibility(View.GONE);
			myTextViewMostrar.setVisibility(View.GONE);
		}

		// Any operation other than CASH_IN is shown with the cash-out labels and reads its IBAN
		// and name from the intent.
		if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.CASH_IN) {
			myScreenName = "CashIn-confirmation";
			myTextViewVasA.setText(getString(R.string.activity_confirmacion_cashinout_vas_a_recargar));
			myTextViewA.setText(getString(R.string.activity_confirmacion_cashinout_desde_tu_tarjeta));

			AccBasicInfo cuenta = null;
			// An account passed in the intent wins over the default one; if neither exists, the
			// label keeps its layout text.
			if (getIntent().hasExtra("PARAM_ACCOUNT"))
				cuenta = (AccBasicInfo) getIntent()
						.getSerializableExtra("PARAM_ACCOUNT");
			if (cuenta == null)
				cuenta = MoneyUtils.getInstance().getDefaultAccount();
			if (cuenta != null)
				myTextViewCuentaTarjeta.setText(cuenta.getAlias());
		} else {
			myScreenName = "CashOut-confirmation";
			myTextViewVasA.setText(getString(R.string.activity_confirmacion_cashinout_vas_a_retirar));
			myTextViewA.setText(getString(R.string.activity_confirmacion_cashinout_a_tu_cuenta));

			myIban = getIntent().getStringExtra("EXTRA_IBAN");
			myName = getIntent().getStringExtra("EXTRA_NAME");
			// Only the last four characters are shown, e.g. an IBAN ending in 5678 is displayed as
			// **********5678.
			myTextViewCuentaTarjeta.setText("**********" + myIban.substring(myIban.length() - 4));
		}
		MoneyUtils.getInstance().pushEventOpenScreen(myScreenName);

		((Button) findViewById(R.id.buttonOk))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MoneyUtils.getInstance().pushEventButtonClick(
								myScreenName, "Accept");
						onOk();
					}
				});

		// Prefixing "" turns the formatted amount into a String for setText.
		myTextViewCantidad.setText("" + MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getCurrentQuantity()));

		myTextViewCoste.setText(getString(
				R.string.activity_confirmacion_coste_de_la_operacion,
				MoneyUtils.formatDecimalAsString(myResponseFee.getAmountFee())));
	}

	/**
	 * Accepts when the typed text equals the stored password or when the field is hidden.
	 * updateLastPasswordWritten runs only when a password was actually typed. The OK button is
	 * disabled before sending to block a second submit; myHandler re-enables it on every reply,
	 * success or failure. If the operation is neither CASH_IN nor CASH_OUT, nothing is sent and
	 * the button stays enabled.
	 */
	protected void onOk() {
		if (myEditTextContrasenia.getText().toString()
				.equals(MoneyUtils.getInstance().getMe().getPassword())
				|| myEditTextContrasenia.getVisibility() == View.GONE) {
			if (myEditTextContrasenia.getVisibility() == View.VISIBLE) {
				MoneyUtils.getInstance().updateLastPasswordWritten();
			}
			if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.CASH_IN) {
				((Button) findViewById(R.id.buttonOk)).setEnabled(false);
				MoneyUtils.getInstance().getCommMgr().cashinDo(
						myResponseFee.getTokenId(),
						MoneyUtils.getInstance().getCurrentQuantity(),
						myResponseFee.getAmountFee(), myHandler,
						PETICION_CASHIN_DO, this, null);
			} else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.CASH_OUT) {
				((Button) findViewById(R.id.buttonOk)).setEnabled(false);
				MoneyUtils.getInstance().getCommMgr().cashoutDo(
						myIban,
						MoneyUtils.getInstance().getCurrentQuantity(),
						myResponseFee.getAmountFee(), myName, myHandler,
						PETICION_CASHOUT_DO, this, null);
			}
		} else {
			Toast.makeText(ActivityConfirmacionChashinout.this,
					getString(R.string.contrasenia_incorrecta), Toast.LENGTH_LONG).show();
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every reply first goes through the generic processing and re-enables the OK button,
			// and only then does the branching by request code decide what happens next.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this,
					ActivityConfirmacionChashinout.this);
		((Button) findViewById(R.id.buttonOk)).setEnabled(true);
			// msg.what 1000 and 1001 are the server response codes; 1001 needs validation
			if (msg.arg1 == PETICION_CASHIN_DO
					&& (msg.what == 1000 || (msg.what == 1001 && MoneyUtils
							.getInstance().getCommMgr().isValidResponse(msg)))) {
				// A successful cash-in logs a positive server event, stores the returned user info
				// and opens the success screen.
				MoneyUtils.getInstance().pushEventServerResponse(myScreenName,
						"Accept ", true, msg);
				MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
				startActivityForResult(new Intent(
						ActivityConfirmacionChashinout.this,
						ActivityCashinCashoutOk.class),
						ACTIVITY_RESULT_OPERACION_OK);
			} else if (msg.arg1 == PETICION_CASHOUT_DO
					&& (msg.what == 1000 || (msg.what == 1001 && MoneyUtils
							.getInstance().getCommMgr().isValidResponse(msg)))) {
				MoneyUtils.getInstance().pushEventServerResponse(myScreenName,
						"Accept ", true, msg);
				// Cash-out success differs from cash-in only in passing the IBAN on to the success
				// screen.
				Intent i = new Intent(ActivityConfirmacionChashinout.this,
						ActivityCashinCashoutOk.class);
				i.putExtra("EXTRA_IBAN", myIban);
				MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
				startActivityForResult(i, ACTIVITY_RESULT_OPERACION_OK);
			} else if (msg.arg1 == PETICION_GET_USER_INFO
					&& (msg.what == 1000 || (msg.what == 1001 && MoneyUtils
							.getInstance().getCommMgr().isValidResponse(msg)))) {
				// This branch stores the user info and opens the success screen without logging a
				// server event.
				MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
				startActivityForResult(new Intent(
						ActivityConfirmacionChashinout.this,
						ActivityCashinCashoutOk.class),
						ACTIVITY_RESULT_OPERACION_OK);
			} else if (msg.what == 1001) {
				MoneyUtils.getInstance().pushEventServerResponse(myScreenName,
						"Accept ", false, msg);
				MoneyUtils.getInstance().sendGetUserInfo();
				MoneyUtils.getInstance().getCommMgr()
						.showToastError(ActivityConfirmacionChashinout.this,
								msg.obj);
			} else {
				// Any other reply code refreshes the user info and shows a generic communication
				// error.
				MoneyUtils.getInstance().sendGetUserInfo();
				MoneyUtils.getInstance().showErrorComm(msg,
						ActivityConfirmacionChashinout.this);
			}
		}
	};

	/**
	 * Logs Cancel and finishes with RESULT_CANCELED directly, without calling
	 * super.onBackPressed().
	 */
	@Override
	public void onBackPressed() {
		MoneyUtils.getInstance().pushEventButtonClick(myScreenName, "Cancel");
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
