/*
 * Verifies the phone during registration with a code sent by SMS. A broadcast receiver registered
 * in onCreate pulls the first four-digit run out of each incoming SMS and posts it to myHandler,
 * which fills the code field. Verify sends the code with validateOTP. An accepted reply triggers
 * getUserInfo, and that reply reaches onOk. onOk unregisters the receiver and chooses the next
 * screen from the phone status, mySource and the balance. mySource, read from EXTRA_SOURCE, also
 * picks the screen name attached to every analytics event.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.widgets.TextViewEx;

public class ActivityOtp extends AbstractActivity
{
	/**
	 * Request code for the phone-change screen, compared in onActivityResult.
	 */
	private final static int RESULT_CHANGE_PHONE = 0;
	/**
	 * Value of what for messages posted by the SMS receiver. It never matches 1000 or 1001, so the
	 * handler reaches it only in its final else branch.
	 */
	private final static int WHAT_SMS_RECEIVED = 0;
	private TextViewEx myTextViewEx = null;
	private Handler myHandler = null;
	private EditText myEditTextOtp = null;

	/**
	 * Codes carried in arg1 so one handler can tell the validateOTP reply from the getUserInfo
	 * reply that follows it.
	 */
	private final static int PETICION_GET_USER_INFO = 1;
	private final static int PETICION_OTP = 0;

	public final static String EXTRA_SOURCE = "EXTRA_SOURCE";

	private MoneyUtils.SOURCE mySource = MoneyUtils.SOURCE.NORMAL;
	
	/**
	 * Only ENVIO_UN_EURO gets the induced screen name; NORMAL and every other source share the
	 * plain registration name.
	 */
	protected String getScreenName()
	{
		String retorno = null;
		
		if(mySource.equals(MoneyUtils.SOURCE.ENVIO_UN_EURO))
		{
			retorno = "Registration-Induced-OTP";
		}
		else
		{
			retorno = "Registration-OTP";			
		}
		
		return retorno;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) { return; }

		if (getIntent().hasExtra(EXTRA_SOURCE))
		{
			// SOURCE.valueOf throws IllegalArgumentException if the extra is not the exact name of
			// a constant, so callers must pass name().
			mySource = MoneyUtils.SOURCE.valueOf(getIntent().getStringExtra(EXTRA_SOURCE));
		}

		// Registered before the layout is built. It is removed in onOk once the code is verified,
		// or otherwise in onDestroy.
		registerReceiver(mySMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		MoneyUtils.getInstance().push("cd_test_ab", (MoneyUtils.getInstance().isExigirTarjetaEnRegistro() ? "0-mandatorycard" : "0-optionalcard"));
		MoneyUtils.getInstance().pushEventOpenScreen(getScreenName());
		setContentView(R.layout.otp);

		myHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityOtp.this);

				// A 1001 reply is also treated as accepted when isFakeOtp returns true, even if
				// isValidResponse rejects it.
				if ((msg.what == 1000) || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)) || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isFakeOtp()))
				{
					if (msg.arg1 == PETICION_OTP)
					{
						MoneyUtils.getInstance().appsFlyerEvent("registration", "");
						// Verification alone does not move on: the screen waits for fresh user
						// info, and onOk runs only when that second reply arrives.
						MoneyUtils.getInstance().getCommMgr().getUserInfo(myHandler, PETICION_GET_USER_INFO, ActivityOtp.this, null);
					}
					else if (msg.arg1 == PETICION_GET_USER_INFO)
					{
						MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
						onOk(msg.obj);
						MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "Verify", true,  msg) ;
					}
				}
				else
				{
					if (msg.what == 1001)
					{
						MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "Verify", false,  msg) ;
						onKo(msg.obj);
					}
					else
					{
						// The code found by SMSReceiver lands here and only fills the field. The
						// user still has to press Verify.
						if (msg.what == WHAT_SMS_RECEIVED)
						{
							myEditTextOtp.setText((String)msg.obj);
						}
						else
						{
							MoneyUtils.getInstance().showErrorComm(msg, ActivityOtp.this);
						}
					}
				}

			}
		};
		myTextViewEx = (TextViewEx)findViewById(R.id.TextViewDescription);
		((TextView)findViewById(R.id.textViewYaEstasRegistrado)).setVisibility(MoneyUtils.getInstance().isExigirTarjetaEnRegistro() ? View.GONE : View.VISIBLE);
		((TextViewEx)findViewById(R.id.TextViewSiNoEsCorrecto)).setText(Html.fromHtml(getString(R.string.activity_otp_si_no_es_correcto)));
		// Assumes at least one entry in the phone number list, because the description shows the
		// first one.
		String description = getString(R.string.activity_otp_description, MoneyUtils.getInstance().getMe().getListPhoneNumber().get(0));

		((TextViewEx)findViewById(R.id.TextViewDescription)).setText(description);

		((TextViewEx)findViewById(R.id.TextViewSiNoEsCorrecto)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(ActivityOtp.this, ActivityUpdatePhone.class);
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "ModifyPhone");
				i.putExtra("EXTRA_SCREEN_NAME", "Registration-s2confirmation-modifyphone-v2");
				startActivityForResult(i, RESULT_CHANGE_PHONE);
			}
		});

		overridePendingTransition(R.anim.nextin, R.anim.nextout);
		Button boton = (Button)findViewById(R.id.buttonVerificar);
		boton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty code shows a toast instead of calling the server. Length and digits are
				// not checked here.
				if (MoneyUtils.filledString(myEditTextOtp.getText().toString()))
				{
					verifyOTP();
				}
				else
				{
					Toast.makeText(ActivityOtp.this, getString(R.string.activity_otp_rellena), Toast.LENGTH_LONG).show();
				}
			}
		});

		myEditTextOtp = (EditText)findViewById(R.id.editTextOtp);

		TextViewEx textResend = (TextViewEx)findViewById(R.id.textViewResend);
		((TextViewEx)findViewById(R.id.textViewResend)).setText(Html.fromHtml(getString(R.string.activity_otp_resend_description)));
		textResend.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "ReSendConfCode");
				Intent i = new Intent(ActivityOtp.this, ActivityResendOtp.class);
				startActivity(i);

			}
		});

		myEditTextOtp.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "OTP");
			}
		});

		overridePendingTransition(R.anim.nextin, R.anim.nextout);
	}

	protected void verifyOTP()
	{
		MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "Verify");
		MoneyUtils.getInstance().getCommMgr().validateOTP(myEditTextOtp.getText().toString(), myHandler, PETICION_OTP, this, null);
	}

	/**
	 * Overrides the check so that this screen needs only isValidNoMatterUserInfo. When that fails
	 * it opens the splash screen, finishes this one and returns false so callers stop early.
	 */
	@Override
	protected boolean checkSingletonStatus()
	{
		boolean retorno = true;
		if (!MoneyUtils.isValidNoMatterUserInfo())
		{
			retorno = false;
			MoneyUtils.launchSplash(this);
			finish();
		}
		return retorno;
	};

	protected void onKo(Object response)
	{
		MoneyUtils.getInstance().getCommMgr().showToastError(this, response);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!checkSingletonStatus()) { return; }

	}

	private class SMSReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			// Any exception while parsing the extras is swallowed, which leaves the code field
			// unchanged.
			if (i.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
			{
				Bundle bundle = i.getExtras();
				SmsMessage[] msgs;
				try
				{
					if (bundle != null)
					{
						// ---retrieve the SMS message received---
						Object[] pdus = (Object[])bundle.get("pdus");
						// One SMS can arrive in several PDUs, and each is decoded and scanned
						// separately. A code split across two PDUs is not found.
						msgs = new SmsMessage[pdus.length];

						for (int msgIndex = 0; msgIndex < msgs.length; msgIndex++)
						{
							msgs[msgIndex] = SmsMessage.createFromPdu((byte[])pdus[msgIndex]);
							msgs[msgIndex].getOriginatingAddress();
							String msgBody = msgs[msgIndex].getMessageBody();

							// look for the first run of four digits in the message body
							char buff[] = msgBody.toCharArray();
							int charIndex = 0;
							// Stopping at length - 3 keeps charIndex + 3 inside the array. For
							// "Your code 48213" the scan stops at index 10 and yields "4821", the
							// first four digits of a longer run, and only the first match in each
							// part is sent.
							while (charIndex < buff.length - 3)
							{
								if (Character.isDigit(buff[charIndex]) && Character.isDigit(buff[charIndex + 1]) && Character.isDigit(buff[charIndex + 2]) && Character.isDigit(buff[charIndex + 3]))
								{
									String otp = "" + buff[charIndex] + buff[charIndex + 1] + buff[charIndex + 2] + buff[charIndex + 3];
									Message msg = myHandler.obtainMessage(WHAT_SMS_RECEIVED, otp);
									myHandler.sendMessage(msg);
									break;
								}
								charIndex++;
							}

						}

					}

				}
				catch (Exception e)
				{
				}
			}
		}
	}

	// ---define the incoming SMS BroadcastReceiver---
	SMSReceiver mySMSReceiver = new SMSReceiver();

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Still registered when the screen closes before a verified code.
		try
		{
			unregisterReceiver(mySMSReceiver);
		}
		catch (IllegalArgumentException ex)
		{
			// unregistered by onOk, or never registered
		}
	}

	/**
	 * Reached only from the getUserInfo reply. The receiver is unregistered here, and onDestroy
	 * then catches the second unregister.
	 */
	private void onOk(Object response)
	{
		unregisterReceiver(mySMSReceiver);
		MoneyUtils.getInstance().processUserInfo((Response)response);
		// Each link of the chain is checked for null or emptiness before the first phone's status
		// is read. A phone with status PENDIENTE_VALIDAR_CAMBIO goes straight to MainActivity and
		// asks the caller to close the app flow too.
		if(MoneyUtils.getInstance().getUserInfo() != null && MoneyUtils.getInstance().getUserInfo().getPhones() != null && MoneyUtils.getInstance().getUserInfo().getPhones().length > 0 && MoneyUtils.filledString(MoneyUtils.getInstance().getUserInfo().getPhones()[0].getStatus()) && MoneyUtils.getInstance().getUserInfo().getPhones()[0].getStatus().equalsIgnoreCase("PENDIENTE_VALIDAR_CAMBIO") )
		{
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			setResult(ActivityLoginRegister.RESULT_CODE_FINISH_APP);
			finish();
			
		}else if (mySource.equals(MoneyUtils.SOURCE.NORMAL))
		{
			Intent i = new Intent(this, ActivityTarjeta.class);
			startActivity(i);
			finish();
		}
		else
		{
			// For sources other than NORMAL, a positive balance returns RESULT_OK to the caller.
			// Otherwise the user is sent on to ActivityTarjeta with REGISTRO_INDUCIDO, and the
			// caller receives RESULT_FIRST_USER.
			if (MoneyUtils.getInstance().getUserInfo().getBalance() > 0)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				MoneyUtils.getInstance().showPopup(getString(R.string.activity_otp_inducido_no_euro), this);
				new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.activity_otp_inducido_no_euro)).setPositiveButton(getString(R.string.dialog_error_aceptar), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent i = new Intent(ActivityOtp.this, ActivityTarjeta.class);
						i.putExtra("EXTRA_SOURCE", ActivityTarjeta.SOURCE.REGISTRO_INDUCIDO.name());
						startActivity(i);
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				}).show();

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CODE_FINISH_APP from any child is passed straight up so the whole registration
		// stack closes.
		if (resultCode == ActivityLoginRegister.RESULT_CODE_FINISH_APP)
		{
			setResult(ActivityLoginRegister.RESULT_CODE_FINISH_APP);
			finish();
		}
		else
		{
			if (requestCode == RESULT_CHANGE_PHONE)
			{
				// Runs whatever the phone screen returned, short of the finish code, then shows
				// the first stored phone number again in case it changed.
				MoneyUtils.getInstance().push("cd_reg_type", "phone_modified");
				((TextViewEx)findViewById(R.id.TextViewDescription)).setText(getString(R.string.activity_otp_description, MoneyUtils.getInstance().getMe().getListPhoneNumber().get(0)));
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Asks before leaving. Only the positive button cancels registration; the neutral button
		// just dismisses the dialog and keeps the screen.
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.activity_registro_mejorado_cancelar).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "Cancel");
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}).setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{

			}
		}).show();
	}

}
