/*
 * Collects a new card's holder name, number, expiry month and two-digit year, CVV and alias,
 * checks them locally, and submits them through the shared comm manager's addAccount after the
 * user accepts a warning dialog. onAgregar checks that every field is filled, then runs validate
 * for the month, number and CVV, then checks the number's length range and that the expiry lies
 * ahead of now. Replies come back on myHandler, routed by the request code in arg1. An accepted
 * reply finishes the screen with RESULT_OK. A failed one shows a toast and keeps the form open.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityNuevaTarjeta extends AbstractActivity
{
	/**
	 * Request codes sent as the arg1 of the handler's messages, so the reply can be matched to the
	 * call that made it.
	 */
	public static final int PETICION_ACC_ACCOUNT = 0;

	public static final int PETICION_GET_USER_INFO = 1;

	private EditText myEditTextNombre;
	private EditText myEditTextTarjeta;
	private EditText myEditTextMes;
	private EditText myEditTextAnio;
	private EditText myEditTextCVV;
	private EditText myEditTextAlias;
	
	/**
	 * Every reply first goes through processGenericHandlerMessage, then is routed by arg1 and by
	 * what: 1000, or 1001 when isValidResponse accepts it, counts as accepted.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityNuevaTarjeta.this);
			if (msg.arg1 == PETICION_ACC_ACCOUNT && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))))
			{
				// The user info in the reply is stored before onOk closes the screen, so whichever
				// screen comes next sees the new card.
				MoneyUtils.getInstance().pushEventServerResponse("AddNewCard", "Add", true,  msg) ;
				MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
				ActivityNuevaTarjeta.this.onOk(msg.obj);

			}
			else
			{
				if (msg.arg1 == ActivityNuevaTarjeta.PETICION_GET_USER_INFO && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))))
				{
					MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
					ActivityNuevaTarjeta.this.onOk(msg.obj);
				}
				else
				{
					// Any other 1001 reply counts as a refusal from the server, and any other what
					// value goes to showErrorComm. The failure event is tagged "AddNewCard"/"Add"
					// whatever arg1 was.
					if (msg.what == 1001)
					{
						MoneyUtils.getInstance().pushEventServerResponse("AddNewCard", "Add", false,  msg) ;

						ActivityNuevaTarjeta.this.onKo(msg.obj);
					}
					else
					{
						MoneyUtils.getInstance().showErrorComm(msg, ActivityNuevaTarjeta.this);
					}
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!checkSingletonStatus()) { return; }

	}

	/**
	 * Keeps the form and its contents so the user can correct them and retry.
	 */
	protected void onKo(Object response)
	{
		MoneyUtils.getInstance().getCommMgr().showToastError(this, response);
	}

	/**
	 * The response is not read here; the caller only learns of success through RESULT_OK.
	 */
	protected void onOk(Object response)
	{
		setResult(Activity.RESULT_OK);
		finish();
	}

	@SuppressWarnings("unused")
    private void onOmitir()
	{
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		setResult(ActivityLoginRegister.RESULT_CODE_FINISH_APP);
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stops before any layout or listeners are set up when checkSingletonStatus reports false.
		if (!checkSingletonStatus()) { return; }
		MoneyUtils.getInstance().pushEventOpenScreen("AddNewCard");
		setContentView(R.layout.nueva_tarjeta);
		overridePendingTransition(R.anim.nextin, R.anim.nextout);

		myEditTextNombre = (EditText)findViewById(R.id.editTextNombre);
		myEditTextTarjeta = (EditText)findViewById(R.id.EditTextTarjeta);
		myEditTextMes = (EditText)findViewById(R.id.editTextMes);
		myEditTextAnio = (EditText)findViewById(R.id.editTextAnio);
		myEditTextCVV = (EditText)findViewById(R.id.editTextCVV);
		myEditTextAlias = (EditText)findViewById(R.id.editTextAlias);

		TextView text = (TextView)findViewById(R.id.textViewMicro);
		text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().showPopup(getString(R.string.new_card_popup), ActivityNuevaTarjeta.this);
			}
		});
		ImageView imageview = (ImageView)findViewById(R.id.imageViewCvv);
		imageview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventButtonClick("AddNewCard", "CVVHelp");
				onClickCVV();
			}
		});
		Button button = (Button)findViewById(R.id.buttonOk);
		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventButtonClick("AddNewCard", "OK");
				onAgregar();
			}
		});
	}

	protected void onClickCVV()
	{
		Toast.makeText(this, R.string.activity_card_cvv_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks run in a fixed order and each failure shows its own message: any empty field, then
	 * validate, then expiry, then number length. The server is called only when every check passes
	 * and the user accepts the dialog.
	 */
	protected void onAgregar()
	{
		if (!MoneyUtils.filledString(myEditTextAnio.getText().toString()) || !MoneyUtils.filledString(myEditTextCVV.getText().toString()) || !MoneyUtils.filledString(myEditTextMes.getText().toString()) || !MoneyUtils.filledString(myEditTextNombre.getText().toString()) || !MoneyUtils.filledString(myEditTextTarjeta.getText().toString()) || !MoneyUtils.filledString(myEditTextAlias.getText().toString()))
		{
			Toast.makeText(this, this.getString(R.string.activity_register_check_fill_all), Toast.LENGTH_LONG).show();
		}
		else
		{
			final String alias = myEditTextAlias.getText().toString();

			// Measured after trim, while the number sent to the server is the untrimmed text.
			final int tarjetaLenght = myEditTextTarjeta.getText().toString().trim().length();

			if (validate())
			{
				// The full year is built from the first two digits of the current year followed by
				// the two digits the user typed.
				String anio = "" + (new GregorianCalendar()).get(Calendar.YEAR);
				anio = anio.substring(0, 2) + myEditTextAnio.getText().toString();
				String mes = "";
				// A one-digit month is padded, so "3" becomes "03". The date sent is the
				// four-digit year followed by the two-digit month.
				if (myEditTextMes.getText().toString().trim().length() == 1)
				{
					mes = "0";
				}
				mes = mes + myEditTextMes.getText().toString().trim();

				final String date = anio + mes;

				// antes is now. despues keeps today's time of day but moves to the chosen year and
				// month.
				GregorianCalendar antes = new GregorianCalendar();
				GregorianCalendar despues = new GregorianCalendar();
				despues.set(Calendar.YEAR, Integer.parseInt(anio));
				despues.set(Calendar.MONTH, Integer.parseInt(mes));
				// The first day after the expiry month: the one-based month in the zero-based field.
				despues.set(Calendar.DAY_OF_MONTH, 1);

				// Month "03" sets the zero-based MONTH field to 3, which is April, so a card
				// expiring in March passes until April 1st. Month "12" rolls over into January of
				// the following year.
				if (despues.after(antes))
				{
					// validate already rejects numbers shorter than 10, so in practice only the
					// upper bound of 19 is decided here.
					if (tarjetaLenght < 10 || tarjetaLenght > 19)
					{
						showPopup(getString(R.string.activity_tarjeta_pan_incorrecto));
					}else{
						new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.nueva_tarjeta_warning_microcargo)).setPositiveButton(getString(R.string.fragment_home_aceptar), new DialogInterface.OnClickListener()
					
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Fields other than the alias are read again when the user accepts,
							// not when the checks ran. The reply arrives on myHandler tagged
							// PETICION_ACC_ACCOUNT.
							MoneyUtils.getInstance().getCommMgr().addAccount(alias, myEditTextTarjeta.getText().toString(), date, myEditTextCVV.getText().toString(), true, myEditTextNombre.getText().toString(), myHandler, PETICION_ACC_ACCOUNT, ActivityNuevaTarjeta.this, null);
						}
					}).setNegativeButton(getString(R.string.fragment_home_cancelar), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
					
						}
					}).show();
					}
				}
				else
				{
					showPopup(getString(R.string.activity_tarjeta_expiracion_anterior_fecha_actual));
				}
			}
		}
	}

	/**
	 * Returns true only for a month between 1 and 12, a trimmed number at least 10 characters long
	 * and a trimmed CVV of exactly 3 characters, showing a popup for the first check that fails.
	 */
	protected boolean validate()
	{
		boolean retorno = false;
		try
		{
			// A month that is not a number throws here and lands in the empty catch, so validate
			// returns false without showing any popup.
			if (!(Integer.parseInt(myEditTextMes.getText().toString()) > 12 || Integer.parseInt(myEditTextMes.getText().toString()) < 1))
			{
				if (myEditTextTarjeta.getText().toString().trim().length() < 10)
				{
					showPopup(getString(R.string.activity_aniadir_tarjeta_pan_corto));
				}
				else
				{
					if (myEditTextCVV.getText().toString().trim().length() != 3)
					{
						showPopup(getString(R.string.activity_aniadir_tarjeta_cvv_corto));
					}
					else
					{
						retorno = true;
					}
				}
			}
			else
			{
				showPopup(getString(R.string.activity_aniadir_tarjeta_mes_invalido));
			}
		}
		catch (Exception e)
		{

		}
		// Stays false on every failing path, including the exception path.
		return retorno;
	}

	/**
	 * Logs the cancel and returns RESULT_CANCELED, playing the reverse slide animation, so the
	 * calling screen can tell a cancel from a card added.
	 */
	@Override
	public void onBackPressed()
	{
		MoneyUtils.getInstance().pushEventButtonClick("AddNewCard", "Cancel");
		setResult(Activity.RESULT_CANCELED);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		finish();
	}

}
