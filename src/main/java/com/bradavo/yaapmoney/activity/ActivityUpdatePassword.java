package com.bradavo.yaapmoney.activity;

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

/**
 * Screen to change the user's password. It checks the fields on the device, sends the new password
 * through the comm manager, and on success finishes with RESULT_OK and a logout marker for the
 * caller.
 */
public class ActivityUpdatePassword extends AbstractActivity {
	public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";
	
	// Constantes
	private static final int PETICION_UPDATE_PASSWORD = 0;
	
	// Elementos de la pantalla
	protected EditText myEditTextOldPassword;
	protected EditText myEditTextNewPassword1;
	protected EditText myEditTextNewPassword2;
	protected TextView myTextViewMostrar1;
	protected TextView myTextViewMostrar2;
	protected TextView myTextViewMostrar3;

	@Override
	protected void onResume() {
		super.onResume();
		// When the singleton state is gone, checkSingletonStatus has already launched the splash
		// and finished this activity, so nothing else may run here.
		if(!checkSingletonStatus()){
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Same guard as onResume. When it fails, no layout or listeners are set and every view
		// field stays null.
		if(checkSingletonStatus()){
				
			// Envio de Evento al tracker
			MoneyUtils.getInstance().pushEventOpenScreen("ModifyPassword");
			
			setContentView(R.layout.update_password);
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			
			// Cojo los elementos de la pantalla
			myEditTextOldPassword = (EditText)findViewById(R.id.editTextOldPassword);
			myEditTextNewPassword1 = (EditText)findViewById(R.id.editTextNewPassword1);
			myEditTextNewPassword2 = (EditText)findViewById(R.id.editTextNewPassword2);
			Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCancelar();
				}
			});
			Button buttonUpdate = (Button)findViewById(R.id.buttonUpdate);
			buttonUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUpdate();
				}
			});
			
			myTextViewMostrar1 = (TextView)findViewById(R.id.textViewMostrar1);
			
			myTextViewMostrar2 = (TextView)findViewById(R.id.textViewMostrar2);
			
			myTextViewMostrar3 = (TextView)findViewById(R.id.textViewMostrar3);
			
			myTextViewMostrar1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any type other than the masked password type is reset to masked, and the
					// label always names the opposite action.
					if (myEditTextOldPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						myEditTextOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						myTextViewMostrar1.setText(R.string.password_ocultar);
					} else {
						myEditTextOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						myTextViewMostrar1.setText(R.string.password_mostrar);
					}
				}
			});
			
			myTextViewMostrar2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same show/hide toggle as the old password field, for the first new password.
					if (myEditTextNewPassword1.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						myEditTextNewPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						myTextViewMostrar2.setText(R.string.password_ocultar);
					} else {
						myEditTextNewPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						myTextViewMostrar2.setText(R.string.password_mostrar);
					}
				}
			});
			
			myTextViewMostrar3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same show/hide toggle, for the repeated new password.
					if (myEditTextNewPassword2.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
						myEditTextNewPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						myTextViewMostrar3.setText(R.string.password_ocultar);
					} else {
						myEditTextNewPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						myTextViewMostrar3.setText(R.string.password_mostrar);
					}
				}
			});
		}
	}
	
	/**
	 * Checks run in a fixed order and only the first failure is shown: all fields filled, old
	 * password equal to the stored one, new password accepted by verifyPCIPassword, both new
	 * entries equal. The request is sent only when all pass, and the reply arrives in myHandler.
	 */
	protected void onUpdate(){
		// Primero verifico que todos los campos tengan valor
		if (MoneyUtils.filledString(myEditTextOldPassword.getText().toString())
	    		&& MoneyUtils.filledString(myEditTextNewPassword1.getText().toString())
	    		&& MoneyUtils.filledString(myEditTextNewPassword2.getText().toString())){
			
			// Primero comparo la password anterior con la guardada
			if(myEditTextOldPassword.getText().toString().equals(MoneyUtils.getInstance().getMe().getPassword())){
			
				// Verifico que cumpla las normas de la PCI
				if(MoneyUtils.verifyPCIPassword(myEditTextNewPassword1.getText().toString())){
					
					// Primero verifico que las contraseña1 y 2 sean iguales
					if(myEditTextNewPassword1.getText().toString().equals(myEditTextNewPassword2.getText().toString())){
						// Aqui es donde enviamos la peticion al servidor
						MoneyUtils.getInstance().getCommMgr().updatePassword(myEditTextNewPassword1.getText().toString(), myHandler, PETICION_UPDATE_PASSWORD, this, null);
					} else {
						Toast.makeText(this, getString(R.string.activity_register_check_same_passwords),
			    				Toast.LENGTH_LONG).show();
					}
					
				} else {
					Toast.makeText(this, getString( R.string.activity_register_popup_contrasenia),
		    				Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString( R.string.activity_update_password_bad_password),
	    				Toast.LENGTH_LONG).show();
			}
			
			
		} else {
			Toast.makeText(this, getString(R.string.activity_register_check_fill_all),
    				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The transition is set before finish so the back animation is used on leaving.
	 */
	protected void onCancelar(){
		setResult(RESULT_CANCELED);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		finish();
	}
	
	/**
	 * Receives the reply to PETICION_UPDATE_PASSWORD. processGenericHandlerMessage runs first for
	 * every message, and only 1000 and 1001 are handled further here.
	 */
	private Handler myHandler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// No hay procesado exitoso, mostrar mensajes de error si es necesario.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityUpdatePassword.this);
			
			// 1000: respuesta OK, 1001: respuesta KO
			if (msg.what == 1000 || msg.what == 1001) {  
				// Success needs arg1 == PETICION_UPDATE_PASSWORD and either a 1000 or a 1001 that
				// isValidResponse accepts.
				if (msg.arg1 == PETICION_UPDATE_PASSWORD && (msg.what == 1000
						|| (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) { // Result OK & KO Error Managed
					
					MoneyUtils.getInstance().pushEventServerResponse("ModifyPassword", "Send", true, msg);
					
					// Recupero de los datos del objeto Response el apartado Yaap que contiene los campos photoUrl, firstName, lastName, email, idYaap, pin
					Response aResponse = (Response) msg.obj; 
					MoneyUtils.getInstance().processUserInfo(aResponse); 								
					
					// Llevamos a la pantalla de principal
					Intent i = new Intent();
					// After a password change the caller is told to log out through this extra.
					i.putExtra("ACTIVITY_RESULT", "ACTIVITY_RESULT_LOGOUT");
					setResult(RESULT_OK, i);
					
					finish();
				} else if (msg.what == 1001) { // Result KO with wrong error
					MoneyUtils.getInstance().pushEventServerResponse("ModifyPassword", "Send", false, msg);
					
					MoneyUtils.getInstance().showErrorComm(msg, ActivityUpdatePassword.this);
				} else {
					MoneyUtils.getInstance().showErrorComm(msg, ActivityUpdatePassword.this);
				}
			}
		};
	};
}
