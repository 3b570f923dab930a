/*
 * Collects a name, two surnames and a DNI to ask for a higher SVA limit, sends them as a user info
 * update and shows the result screen on success. onCreate prefills the first three fields from the
 * current Person and wires the send button to onEnviar, which validates the fields and calls the
 * comm manager with myHandler. The handler runs the generic processing on every reply, then either
 * shows a communication error or stores the returned user info and opens
 * ActivityAumentarLimiteSVAOK for a result. When that screen closes, onActivityResult finishes
 * this form too.
 */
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
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class ActivityAumentarLimiteSVA extends AbstractActivity {
	

	private static final int REQUEST_UPDATE = 1;
	private static final int REQUEST_GET_USER_INFO = 0;
	
	/**
	 * Used as the request code when starting the OK screen; onActivityResult never checks it.
	 */
	private static final int RESULT_OPERACION_OK = 0;
	
	
	protected EditText myEditTextNombre, myEditTextApellido1, myEditTextApellido2, myEditTextDNI;
	protected Button myButtonEnviar;
	
	private Handler myHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Handler global
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityAumentarLimiteSVA.this);
			
			// Success needs what == 1000, or what == 1001 with a reply the comm manager accepts;
			// anything else is logged as a failed send and shown as a comm error.
			if (msg.what != 1000 && (msg.what != 1001 || !MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))) {
				
				MoneyUtils.getInstance().pushEventServerResponse("IncreaseSVALimit-form", "Send", false, msg);				
				MoneyUtils.getInstance().showErrorComm(msg, ActivityAumentarLimiteSVA.this);
			}
			else {
				
				// Both branches store the returned user info before opening the OK screen, so
				// later screens read the updated data.
				if (msg.arg1 == REQUEST_GET_USER_INFO) {
					// obtenemos la informacion del usuario que viene en userinfo document
					Response userInfo = (Response)msg.obj;
					MoneyUtils.getInstance().processUserInfo(userInfo);
					
					
					Intent i = new Intent(ActivityAumentarLimiteSVA.this, ActivityAumentarLimiteSVAOK.class);
 	               	startActivityForResult(i, RESULT_OPERACION_OK);
					
				}
				else if (msg.arg1 == REQUEST_UPDATE) {
					// hemos actualizado correctamente
					MoneyUtils.getInstance().pushEventServerResponse("IncreaseSVALimit-form", "Send", true, msg);
					
					Response response = (Response)msg.obj;
					MoneyUtils.getInstance().processUserInfo(response);

					Intent i = new Intent(ActivityAumentarLimiteSVA.this, ActivityAumentarLimiteSVAOK.class);
					startActivityForResult(i, RESULT_OPERACION_OK);
					
	            }
			}
				
		}
	};
		
	/**
	 * Ignores requestCode and resultCode: the OK screen's button only finishes, and this form then
	 * finishes as well instead of showing the filled form again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// cerramos la activity
		overridePendingTransition(R.anim.previn, R.anim.prevout);
	    finish();
				
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the singleton is gone, checkSingletonStatus has already sent the user to the splash
		// and finished, so no layout is set.
		if (checkSingletonStatus()) {
			// lo controlamos aqui para que de esta manera se controle si cae 
			MoneyUtils.getInstance().pushEventOpenScreen("IncreaseSVALimit-form");
			
			setContentView(R.layout.aumentar_limite_sva);
			overridePendingTransition(R.anim.nextin, R.anim.nextout);			
			myEditTextNombre = (EditText) findViewById(R.id.editTextNombre);
			myEditTextApellido1 = (EditText) findViewById(R.id.editTextApellido1);
			myEditTextApellido2 = (EditText) findViewById(R.id.editTextApellido2);
			myEditTextDNI = (EditText) findViewById(R.id.editTextDNI);
			myButtonEnviar = (Button) findViewById(R.id.buttonEnviar);
			myButtonEnviar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onEnviar();
					
				}
			});				
			
			// inicialmente nombre, apellido1 y apellido2 son visibles siempre y cuando lo tengamos
			Person me = MoneyUtils.getInstance().getMe();
			// The DNI is never prefilled, so the user always has to type it before sending.
			if (me.getName() != null) {
				myEditTextNombre.setText(me.getName());		
			}
			
			if (me.getMiddleName() != null) {
				myEditTextApellido1.setText(me.getMiddleName());
			}
			
			if (me.getLastName() != null) {
				myEditTextApellido2.setText(me.getLastName());
			}					
			
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		if (!checkSingletonStatus()) {
			// ya nos han cerrado el singleton -> bye bye
		} 			
	}
	
	// Metodo para pedir aumento de SVA
	protected void onEnviar() {
		
		// checkeo campos
		if ((!MoneyUtils.filledString(myEditTextNombre.getText().toString())) || (!MoneyUtils.filledString(myEditTextApellido1.getText().toString())) || (!MoneyUtils.filledString(myEditTextApellido2.getText().toString())) || (!MoneyUtils.filledString(myEditTextDNI.getText().toString()))) {
			// Any one of the four fields failing filledString blocks the request.
			Toast.makeText(this, R.string.activity_register_check_fill_all, Toast.LENGTH_LONG).show();						
		} else {
			
			// hacemos update de userinfo y despues lo mandamos a la pantalla de OK
			MoneyUtils.getInstance().getCommMgr().updateUserInfo(myEditTextNombre.getText().toString(), myEditTextApellido1.getText().toString(), myEditTextApellido2.getText().toString(), null, null, null, MoneyUtils.getInstance().getPushToken(), null, myEditTextDNI.getText().toString(), null, myHandler, REQUEST_UPDATE, ActivityAumentarLimiteSVA.this, null);
			
		}
	}
	
	
	@Override
	public void onBackPressed() {
		overridePendingTransition(R.anim.previn, R.anim.prevout);
	    // Back reports RESULT_CANCELED to the caller without contacting the server.
	    setResult(RESULT_CANCELED);
	    finish();
	}


}
