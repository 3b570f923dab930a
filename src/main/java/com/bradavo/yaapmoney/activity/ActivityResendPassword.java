/*
 * Lets a user ask the server to resend their password by email. The screen fills the email field
 * from the current user when one is stored. The accept button sends the request through the shared
 * communications manager, and myHandler receives the answer on the main thread. A success for
 * PETICION_FORGOTTEN_PASSWORD shows a confirmation dialog that closes the screen with RESULT_OK.
 * Other replies show either an error toast or the generic communication error.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

/**
 *	Pantalla para la recuperacion del password
 * 
 */
public class ActivityResendPassword extends AbstractActivity {

	protected EditText myEditTextEmail;

	/**
	 *  Identificador de la peticion de password olvidado enviada al gestor de comunicaciones
	 */
	private static final int PETICION_FORGOTTEN_PASSWORD = 0;

	@Override
	protected void onResume() {
		super.onResume();
		if (!checkSingletonStatus()) {
			return;
		}

	}
	
	
	/**
	 *  Overide of Backpress button or equivalent
	 */
	public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * 	Ciclo de vida de la actividad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the status check fails, setup stops before the layout is inflated, so no views or
		// listeners are bound.
		if (!checkSingletonStatus()) {
			return;
		}
		this.setContentView(R.layout.forgotten_password);
		
		// The stored email is copied only when it is filled, so an empty value leaves the field as
		// the layout defines it.
		myEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
		//rellenamos el email//
		if (MoneyUtils.filledString(MoneyUtils.getInstance().getMe().getEmail()))
			myEditTextEmail.setText(MoneyUtils.getInstance().getMe().getEmail());
		
		final Button myButtonAceptar = (Button) findViewById(R.id.buttonAceptar);
		myButtonAceptar.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				onAceptar();
			}
			
		});
		
		overridePendingTransition(R.anim.nextin, R.anim.nextout);

	}		
	
	/**
	 *	Solicitamos al servidor el reenvio del password al email indicado
	 */
	protected void onAceptar () {
		// An empty field only shows a toast. The request carries this screen's id so the handler
		// can match the reply through msg.arg1.
		if (MoneyUtils.filledString(myEditTextEmail.getText().toString())) {
			MoneyUtils.getInstance().getCommMgr().passForgotten(
					myEditTextEmail.getText().toString(), myHandler, 
					PETICION_FORGOTTEN_PASSWORD, this, null);		
		} else {
			Toast.makeText(this, R.string.activity_register_check_fill_all, Toast.LENGTH_LONG).show();
		}
	}	
	

	/**
	 * 	Handler para procesar las respuestas a las comunicaciones
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            // The generic processing runs for every message before the specific checks below.
            MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityResendPassword.this);
			// Success is a what of 1000, or a 1001 whose response the manager accepts as valid. A
			// 1001 without a valid response falls to the toast branch, and any other code gets the
			// generic communication error.
			if (msg.arg1 == PETICION_FORGOTTEN_PASSWORD && (msg.what == 1000 || ((msg.what == 1001) && (MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))))) {
				new AlertDialog.Builder(ActivityResendPassword.this).setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.activity_resend_password_ok))
				.setPositiveButton(getString(R.string.dialog_error_aceptar), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The result is set before finish so the calling screen receives
						// RESULT_OK, and the reverse transition gives the closing animation.
						ActivityResendPassword.this.setResult(RESULT_OK);
						overridePendingTransition(R.anim.previn, R.anim.prevout);		  
						ActivityResendPassword.this.finish();							
					}
					
				}).show();

			} else if (msg.what == 1001) {
				MoneyUtils.getInstance().getCommMgr().showToastError(ActivityResendPassword.this, msg.obj);							
			} else {
				MoneyUtils.getInstance().showErrorComm(msg, ActivityResendPassword.this);
			}
		}
	};
	
}
