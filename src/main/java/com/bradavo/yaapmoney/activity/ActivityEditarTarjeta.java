/*
 * Edits one account received as a serializable EXTRA_ACCOUNT: the user can rename its alias,
 * toggle it as default, delete it, or validate it with a micro-charge amount. Each action calls a
 * CommMgr method with myHandler and one of the PETICION_ codes. The reply comes back to the
 * handler, which branches on msg.arg1 to either send the next request or store the user info and
 * finish with RESULT_OK. Requests are chained. Saving a default account is followed by a
 * set-default request. A delete or a successful validation is followed by a user-info request
 * before the screen closes.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.widgets.CardView;

public class ActivityEditarTarjeta extends AbstractActivity {

	//Cuenta bancaria que se está visualizando
	Response.UserInfo.AccBasicInfo myAccountViewed;
	public final static String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
	
	/**
	 * Request codes sent with each server call and returned in msg.arg1, so the handler can tell
	 * which reply it is handling.
	 */
	public final static int PETICION_UPDATE_ACCOUNT      = 0;
	public final static int PETICION_SET_DEFAULT_ACCOUNT = 1;
	public final static int PETICION_GET_USER_INFO       = 2;
	public final static int PETICION_DELETE_ACCOUNT      = 3;
	public final static int PETICION_VERIFY_ACCOUNT      = 4;
	
	// EditText de Alias
	EditText myEditTextAlias;
	
	// EditText de Microcargo
	EditText myEditTextMicroCargo;
	
	// Tarjeta
	private CardView cardView;
	
	// Layout Validacion
	LinearLayout myLayoutValidar;
	
	/**
	 * Receives every reply to a request made by this screen, after the generic MoneyUtils
	 * processing has run on it.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this,ActivityEditarTarjeta.this);
			
			// The Validar button is re-enabled on every reply, success or failure, undoing the
			// disable that onValidar applies before its request.
			Button myButtonValidar = (Button) findViewById(R.id.buttonValidar);
	    	myButtonValidar.setEnabled(true);
			
			// Parsear mensajes aqui (1000: OK, 1001: respuesta JSON)
			if ((msg.what == 1000) || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))) {
				if (msg.arg1 == PETICION_UPDATE_ACCOUNT) {
					MoneyUtils.getInstance().pushEventServerResponse("EditCard", "OK", true, msg);
					
					// Si la cuenta se marcó por defecto, se comunica al servidor
					if (myAccountViewed.isMyDefault())			
						MoneyUtils.getInstance().getCommMgr().setDefaultAccount(myAccountViewed.getId(), myHandler, PETICION_SET_DEFAULT_ACCOUNT, ActivityEditarTarjeta.this, null);
					else {
						//Procesar respuesta
						MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
						setResult(RESULT_OK);
						finish();
					}
				} else if (msg.arg1 == PETICION_SET_DEFAULT_ACCOUNT) {
					MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
					setResult(RESULT_OK);
					finish();
				} else if (msg.arg1 == PETICION_DELETE_ACCOUNT) {
					// Refrescar la informacion del usuario con la nueva informacion
					MoneyUtils.getInstance().pushEventServerResponse("EditCard", "Delete", true, msg);
					// After a delete the user info is requested again; its reply, handled in the
					// PETICION_GET_USER_INFO branch, stores the info and closes the screen.
					MoneyUtils.getInstance().getCommMgr().getUserInfo(myHandler, PETICION_GET_USER_INFO, ActivityEditarTarjeta.this, null);
				} else if (msg.arg1 == PETICION_GET_USER_INFO) {
					MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
					setResult(RESULT_OK);
					finish();
				} else if (msg.arg1 == PETICION_VERIFY_ACCOUNT) {
					// The success popup is shown first, then the user info is refreshed, and the
					// screen closes when that reply arrives.
					MoneyUtils.getInstance().showPopup(getString(R.string.activity_editar_tarjeta_validacion_ok), ActivityEditarTarjeta.this);
					MoneyUtils.getInstance().pushEventServerResponse("EditCard", "Validate", true, msg);
					MoneyUtils.getInstance().getCommMgr().getUserInfo(myHandler, PETICION_GET_USER_INFO, ActivityEditarTarjeta.this, null);
				}
			}  
			else {
				
				// Name for the failure event; failures of the update and user-info requests keep
				// the empty name.
				String aResponseName = "";
				if (msg.arg1 == PETICION_DELETE_ACCOUNT)
					aResponseName = "Delete";
				else if (msg.arg1 == PETICION_VERIFY_ACCOUNT)
					aResponseName = "Validate";
				else if (msg.arg1 == PETICION_SET_DEFAULT_ACCOUNT)
					aResponseName = "OK";
				MoneyUtils.getInstance().pushEventServerResponse("EditCard", aResponseName, false, msg);
				
				if (msg.obj instanceof Response) {
					Response aResp = (Response)msg.obj;
					// The "w2011" code gets its own dialog with the
					// activity_tarjeta_importe_incorrecto text and a button that only dismisses
					// it. Any other failure, with or without a Response object, goes to
					// showErrorComm.
					if ((aResp.getStrCode()!= null) && (aResp.getStrCode().equalsIgnoreCase("w2011"))) {
						new AlertDialog.Builder(ActivityEditarTarjeta.this)
			    		.setTitle(getString(R.string.app_name))
				    	.setMessage(getString(R.string.activity_tarjeta_importe_incorrecto))
				    	.setPositiveButton(getString(R.string.aceptar),
				    	    new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int which) {}
				    	   }).show();
					}
					else {
						MoneyUtils.getInstance().showErrorComm(msg, ActivityEditarTarjeta.this);
					}
				} else {
					MoneyUtils.getInstance().showErrorComm(msg, ActivityEditarTarjeta.this);
				}
				
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		if (checkSingletonStatus()) {
			MoneyUtils.getInstance().pushEventOpenScreen("EditCard");
			
			setContentView(R.layout.editar_tarjeta);
			
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			
			// Info cuenta 
			myAccountViewed = (Response.UserInfo.AccBasicInfo)getIntent().getSerializableExtra(EXTRA_ACCOUNT);
			
			cardView  = (CardView)findViewById(R.id.cardView); 
			
			myEditTextAlias      = (EditText)findViewById(R.id.editTextAlias);
			myEditTextMicroCargo = (EditText)findViewById(R.id.editTextMicrocargo);
			
			// Pintar datos Tarjeta
			myEditTextAlias.setText(myAccountViewed.getAlias());
			
			//Layout Validar
			myLayoutValidar = (LinearLayout)findViewById(R.id.layoutValidar);
			
			// Evento clic estrella (marcar cuenta por defecto)
			cardView.setOnClickStarListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MoneyUtils.getInstance().pushEventButtonClick("EditCard", "MakeDefault");
					onTouchEstrella();
				}
	    	});
			
			showCardDetails();
	    	
	    	// Botón guardar
	    	Button myButtonGuardar = (Button) findViewById(R.id.buttonGuardar);
	    	myButtonGuardar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onGuardar();
				}
	    	});
	    	
	    	//Botón Eliminar
	    	TextView myTextViewEliminarTarjeta = (TextView) findViewById(R.id.textViewEliminarTarjeta);
	    	myTextViewEliminarTarjeta.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MoneyUtils.getInstance().pushEventButtonClick("EditCard", "Delete");
					OnDelete();
				}
	    	});
	    	
	    	//Botón Validar
	    	Button myButtonValidar = (Button) findViewById(R.id.buttonValidar);
	    	myButtonValidar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MoneyUtils.getInstance().pushEventButtonClick("EditCard", "Validate");
					onValidar();
				}
	    	});

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (checkSingletonStatus()) {
		}
		
	}

	
	/**
	 * The amount reaches verifyAccount as a double. The pattern needs at least one digit after an
	 * optional separator, so "5" and ".5" pass, while "5.", "" and "-1" show the fill-all toast
	 * instead.
	 */
	protected void onValidar() {
		
		// The amount field must hold a number, with a dot or a comma. For example, "0.37" and
		// "0,37" become 0.37.
		if (myEditTextMicroCargo.getText().toString().replace(',', '.').matches("\\d*\\.?\\d+")) {
			Button myButtonValidar = (Button) findViewById(R.id.buttonValidar);
	    	// The button stays disabled until the handler receives the reply, which blocks a
	    	// second verification request in the meantime.
	    	myButtonValidar.setEnabled(false);
			MoneyUtils.getInstance().getCommMgr().verifyAccount(Double.parseDouble(myEditTextMicroCargo.getText().toString().replace(',', '.')), myHandler, PETICION_VERIFY_ACCOUNT, ActivityEditarTarjeta.this, null);
		}
		else {
			Toast.makeText(ActivityEditarTarjeta.this, R.string.activity_register_check_fill_all, Toast.LENGTH_LONG).show();
		}
		
	}
	
	protected void OnDelete() {
	
		// A default account cannot be deleted while the user has other accounts. When it is the
		// only account, it goes through the same confirmation as any other.
		if (myAccountViewed.isMyDefault() && (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length > 1)) {
			
			Toast.makeText(ActivityEditarTarjeta.this, getString(R.string.activity_edicion_tarjeta_eliminar_defecto), Toast.LENGTH_SHORT).show();
			
		} else {
		
			new AlertDialog.Builder(this)
	    		.setTitle(R.string.app_name)
		    	.setMessage(R.string.activity_edicion_tarjeta_eliminar_warning)
		    	.setPositiveButton(R.string.OK,
		    	    new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			// The delete request is sent only on confirmation; Cancelar just closes
		    			// the dialog.
		    			MoneyUtils.getInstance().getCommMgr().deleteAccount(myAccountViewed.getId(), myHandler, PETICION_DELETE_ACCOUNT, ActivityEditarTarjeta.this, null);
		    		}
		    	   })
	    	    .setNeutralButton(R.string.cancelar,
		        new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {}
		    	   }).show();
		
		} 
	}
	
	/**
	 * Saving always starts with the alias update. Any default change is sent afterwards by the
	 * handler, once this reply succeeds.
	 */
	protected void onGuardar() {
		
		//Actualizar la cuenta con el alias aportado
		MoneyUtils.getInstance().getCommMgr().updateAccount(myAccountViewed.getId(), myEditTextAlias.getText().toString(), null, null, myHandler, PETICION_UPDATE_ACCOUNT, ActivityEditarTarjeta.this, null);
		
	}
	
	protected void onTouchEstrella() {
		myAccountViewed.setDefault(!myAccountViewed.isMyDefault());
		cardView.setCard(myAccountViewed);
	}
	
	/**
	 * Shows the validation section unless the status equals "VALIDADO", ignoring case; a null
	 * status counts as not validated. Nothing is drawn when no account was passed.
	 */
	protected void showCardDetails() {

		if (myAccountViewed != null) {
			
			boolean isValidada = false;
			
			if ((myAccountViewed.getStatus() != null) && (myAccountViewed.getStatus().equalsIgnoreCase("VALIDADO"))) 
				isValidada = true;
			
			if (isValidada) {
				myLayoutValidar.setVisibility(View.GONE);
			}
			else {
				myLayoutValidar.setVisibility(View.VISIBLE);
			}

			cardView.setCard(myAccountViewed);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The reverse transition is set before super.onBackPressed() closes the screen.
		this.overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onBackPressed();
	}
	
}
