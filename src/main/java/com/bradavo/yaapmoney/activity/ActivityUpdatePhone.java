package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

/**
 * Screen to change the phone number. The current number is prefilled, and the result goes back to
 * the caller through setResult.
 */
public class ActivityUpdatePhone extends AbstractActivity {
	public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
	
	// Constantes
	private static final int PETICION_UPDATE_PHONE = 0;
	
	// Elementos de la pantalla
	protected EditText myEditTextPhoneActual;
	protected EditText myEditTextPhoneNuevo;
	protected String screenName;
			
	@Override
	protected void onResume() {
		super.onResume();
		if(!checkSingletonStatus()){
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(checkSingletonStatus()){
			setContentView(R.layout.update_phone);
			
			// Envio de Evento al tracker
			screenName = "ModifyPhone";
			// The tracker screen name defaults to "ModifyPhone" unless the caller passes
			// EXTRA_SCREEN_NAME. The same name is used for the server response event.
			if (getIntent().hasExtra("EXTRA_SCREEN_NAME")) {
				screenName = getIntent().getStringExtra("EXTRA_SCREEN_NAME");
			}
			MoneyUtils.getInstance().pushEventOpenScreen(screenName);

			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			
			// Cojo los elementos de la pantalla
			myEditTextPhoneActual = (EditText)findViewById(R.id.editTextEmail);
			// Requires getListPhoneNumber to hold at least one entry, because get(0) throws on an
			// empty list.
			myEditTextPhoneActual.setText(MoneyUtils.getInstance().getMe().getListPhoneNumber().get(0));

			
			myEditTextPhoneNuevo = (EditText)findViewById(R.id.editTextTelefonoNuevo);

			Button buttonUpdate = (Button)findViewById(R.id.buttonUpdate);
			buttonUpdate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUpdate();
				}
			});
		}
	}
	
	protected void onUpdate(){
		
		// Verifico que todos los campos tengan valor
		if (MoneyUtils.filledString(myEditTextPhoneNuevo.getText().toString())){
	    		
			String MOB_CELL;
			
			MOB_CELL = myEditTextPhoneNuevo.getText().toString();
									
			MOB_CELL = MoneyUtils.removeAreaCodeAndSpaces(MOB_CELL);
			
			// The prefix "+34" is passed as its own argument, and the reply arrives in myHandler
			// under request id 0.
			MoneyUtils.getInstance().getCommMgr().updatePhone(MOB_CELL, "+34", myHandler, PETICION_UPDATE_PHONE, this, null);			
		}else {                        
			Toast.makeText(this, getString(R.string.activity_register_check_fill_all), Toast.LENGTH_LONG).show();		
		}		
	}
	
	// Capturamos el boton Atras físico del movil
    @Override
    public void onBackPressed() {
            // The hardware back button cancels with the back transition.
            setResult(RESULT_CANCELED);
            overridePendingTransition(R.anim.previn, R.anim.prevout);
            finish();

    }
	
	private Handler myHandler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// No hay procesado exitoso, mostrar mensajes de error si es necesario.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityUpdatePhone.this);
			
			// 1000: respuesta OK, 1001: respuesta KO
			if (msg.what == 1000 || msg.what == 1001) { 
				// Same success rule as the password screen: arg1 == PETICION_UPDATE_PHONE and either
				// 1000 or a 1001 accepted by isValidResponse.
				if (msg.arg1 == PETICION_UPDATE_PHONE && (msg.what == 1000
						|| (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) { // Result OK & KO Error Managed
					
					// Recupero de los datos del objeto Response el apartado Yaap que contiene los campos photoUrl, firstName, lastName, email, idYaap, pin
					Response aResponse = (Response) msg.obj; 
					MoneyUtils.getInstance().processUserInfo(aResponse);
					
					// Llevamos a la pantalla de principal
					Intent i = new Intent();
					i.putExtra("ACTIVITY_RESULT", "ACTIVITY_RESULT_LOGOUT"); 			
					// Returns the number shown in the current-phone field, as it was before the
					// update, under EXTRA_EMAIL.
					i.putExtra(EXTRA_EMAIL, myEditTextPhoneActual.getText().toString());				
					setResult(RESULT_OK, i);			

					overridePendingTransition(R.anim.previn, R.anim.prevout);
					
					MoneyUtils.getInstance().pushEventServerResponse(screenName, "Done",  true, msg);
					
					finish();
				} else { // Result Error
					
					// Every other 1000/1001 outcome is shown as an error and tracked as failed.
					MoneyUtils.getInstance().showErrorComm(msg, ActivityUpdatePhone.this);
					
					MoneyUtils.getInstance().pushEventServerResponse(screenName, "Done", false, msg);
				}
			}
		};
	};
	
}
