/*
 * Confirms a money operation already set up in the MoneyUtils singleton: a send, a one-to-one or
 * one-to-many request, or the acceptance of an incoming request. onCreate reads the current
 * operation and its list of persons, picks one of two layouts, and fills in the amount, the fee
 * and the recipients. onOk checks the password if the field is shown, then calls sendEnvio,
 * sendSolicitar or aceptarPeticion. Each of those disables the OK button and starts a CommMgr call
 * that reports back to myHandler with a request code. The handler opens the success screen or
 * shows an error, and that screen's return finishes this one with RESULT_OK.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.MoneyUtils.CURRENT_OPERATION;
import com.bradavo.yaapmoney.MoneyUtils.TAG_MANAGER_EVENT;
import com.bradavo.yaapmoney.MoneyUtils.TAG_MANAGER_KEYS;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.Person.TYPE;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.CoInfo;
import com.bradavo.yaapmoney.comm.Response;

public class ActivityConfirmacionEnvioSolicitud extends AbstractActivity {

	/**
	 * Starts as the singleton's stored Response and is replaced by every Response that reaches
	 * myHandler. The expiry, token and fee values sent by sendEnvio and aceptarPeticion are read
	 * from it, so pressing OK again after a failed reply uses the newer response.
	 */
	protected Response myResponse;

	protected TextView myTextViewVasa = null;
	protected TextView myTextViewCantidad = null;
	protected TextView myTextViewQuienes = null;
	protected TextView myTextViewCoste = null;
	protected TextView myTextViewContrasenia = null;

	protected EditText myEditTextContrasenia = null;

	protected Button myButton = null;

	
	/**
	 * These five fields are written only by sendEnvio, for a recipient with no Yaap id, just
	 * before they are packed into the CoInfo. They keep their last values afterwards.
	 */
	protected String myContactTypeForNoYaapuser = null;
	protected String myContactDetailForNoYaapuser = null;
	protected String myContactCodeForNoYaapuser = null;
	protected String myAreaCodeForNoYaapuser = null;
	protected String myPhoneNumberForNoYaapuser = null;

	/**
	 * Filled from EXTRA_MESSAGE in onCreate. It stays null when the extra is absent and is passed
	 * unchanged to the send calls.
	 */
	protected String myMessage = null;
	
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	

	/**
	 * These request codes go to CommMgr with each call and come back as msg.arg1, which is how
	 * myHandler tells which call a reply belongs to.
	 */
	private static final int PETICION_SEND_MONEY_DO = 1;
	private static final int PETICION_REQUEST_MONEY = 2;
	private static final int PETICION_ACCEPT_REQUEST_MONEY_DO = 3;
	private static final int PETICION_SEND_MONEY_CONTACT_DO = 4;
	private static final int PETICION_SEND_MONEY_FEE = 0;

	/**
	 * This value is the request code for the success screen and also the result code set on an
	 * empty send list or a back press. Its value 0 equals Activity.RESULT_CANCELED.
	 */
	private static final int ACTIVITY_RESULT_OPERACION_OK = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When checkSingletonStatus returns false, onCreate stops here: no layout is set and no
		// views are bound.
		if (!checkSingletonStatus()) {
		} else {
			//Actualizamos la informacion del usuario.
			MoneyUtils.getInstance().sendGetUserInfo(); 
			
			String screenName = null;
			
			// Only ENVIO is checked for an empty list. Every other operation reads get(0) below,
			// so it needs at least one person in the list.
			if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO && MoneyUtils.getInstance().getListPersonsOperation().size() == 0){
		    	//No tenemos destinatarios, regresamos
		    	setResult(ACTIVITY_RESULT_OPERACION_OK);
				finish();

				
			} else {
				// The screen name depends on the operation and on whether the first person has a
				// Yaap id. ACEPTAR_PETICION matches no branch, so no open-screen event is pushed
				// for it.
				if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO &&  MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() != null) {
					screenName = "Send-confirmation";
				} else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO &&  MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() == null){
					screenName = "Send-confirmation-not-registered";
				} else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_1 ||  MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_N){
					screenName = "Request-confirmation";
				}
				
				if (screenName != null){
					MoneyUtils.getInstance().pushEventOpenScreen(screenName);
				}
		    	
		    	
				// A send to a person without a Yaap id uses its own layout, which shows only that
				// person's name. myPantallaCargada records which layout was loaded (2 here, 1
				// otherwise) for the switch further down.
				if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO && MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() == null){
					
					setContentView(R.layout.confirmacion_envio_no_registrado);
			    	
					myUsuarioEnvioNoRegistrado = (TextView) findViewById(R.id.textViewContactoEnvioNoRegistrado);
					String texto = MoneyUtils.getInstance().getListPersonsOperation().get(0).getName();
					// The middle name is appended only when filledString accepts it.
					if (MoneyUtils.filledString(MoneyUtils.getInstance().getListPersonsOperation().get(0).getMiddleName()))
						texto += " " + MoneyUtils.getInstance().getListPersonsOperation().get(0).getMiddleName();
					myUsuarioEnvioNoRegistrado.setText(texto);
					
					myPantallaCargada = 2;
					
				} else {
					setContentView(R.layout.confirmacion);
					
					myPantallaCargada = 1;
				}
		    		
		    	//Animacion de entrada
		        overridePendingTransition(R.anim.nextin, R.anim.nextout);


		        // Read before any server call from this screen. Its fee values fill the cost text
		        // below.
		        myResponse = MoneyUtils.getInstance().getResponse();

		        //Enlace con los fields
		        myTextViewVasa = (TextView) findViewById(R.id.textViewVas);
		        myTextViewCantidad = (TextView) findViewById(R.id.textViewCantidad);
		        myTextViewQuienes = (TextView) findViewById(R.id.textViewQuienres);
		        myTextViewCoste = (TextView) findViewById(R.id.textViewCoste);
		        myTextViewContrasenia = (TextView) findViewById(R.id.textViewContrasenia);
		        myEditTextContrasenia = (EditText) findViewById(R.id.editTextContrasenia);
		        myTextViewMostrar = (TextView) findViewById(R.id.textViewMostrar);
		        myLnLytNombres = (LinearLayout) findViewById(R.id.lnLytNombres);
		        
		        myTextViewMostrar.setOnClickListener(new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		// The test is an exact match on text|password. Any other input type,
		        		// including the visible one, is switched back to password. Example: the
		        		// first tap turns text|password into visible, and the next tap restores
		        		// it.
		        		if(myEditTextContrasenia.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)){
		        			myEditTextContrasenia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		        			myTextViewMostrar.setText(R.string.password_ocultar);  
		        		}else{
		        			myEditTextContrasenia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        			myTextViewMostrar.setText(R.string.password_mostrar);
		        		}
		        	}
		        });

		        // Hiding the field with GONE is also what makes onOk skip the password check.
		        if (!MoneyUtils.getInstance().isPasswordNeed()){
		        	//No pedimos contraseña
		        	myTextViewContrasenia.setVisibility(View.GONE);
		        	myEditTextContrasenia.setVisibility(View.GONE);
		        	myTextViewMostrar.setVisibility(View.GONE);
		        }


		        ((Button) findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		onOk(v);
		        	}
		        });

		        // Accepting a request uses the same wording as a send.
		        if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO || MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ACEPTAR_PETICION) {
		        	myTextViewVasa.setText(getString(R.string.activity_confirmacion_vas_a_enviar));
		        } else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_1 || MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_N){
		        	myTextViewVasa.setText(getString(R.string.activity_confirmacion_vas_a_solicitar));
		        }
		        
		        // The cost is hidden for an unregistered first recipient and for operations other
		        // than send or accept. A foundation shows the sum of two fees. Example: an in-fee
		        // of 0.50 and an out-fee of 0.25 shows 0.75. Any other recipient shows
		        // getAmountFee.
		        if (MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() == null || (MoneyUtils.getInstance().getCurrentOperation() != CURRENT_OPERATION.ENVIO && MoneyUtils.getInstance().getCurrentOperation() != CURRENT_OPERATION.ACEPTAR_PETICION)) {
		        	myTextViewCoste.setVisibility(View.GONE);
		        }else{
		        	if (isEnvioAFoundation()){
		        		myTextViewCoste.setText(getString(R.string.activity_confirmacion_coste_de_la_operacion,MoneyUtils.formatDecimalAsString(myResponse.getAmountInFee() + myResponse.getAmountOutFee())));
		        	}else
		        		myTextViewCoste.setText(getString(R.string.activity_confirmacion_coste_de_la_operacion, MoneyUtils.formatDecimalAsString(myResponse.getAmountFee())));
		        }
		        

				// A single amount is shown, however many persons are listed.
				myTextViewCantidad.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getCurrentQuantity()));
				
				// Case 2 is the unregistered layout, where the name is already shown, so the list
				// is hidden. Otherwise myTextViewQuienes is hidden and the list is rebuilt with
				// one centred TextView per person. removeAllViews runs first so the names are
				// never added twice.
				switch (myPantallaCargada) {
				case 2:
					myLnLytNombres.setVisibility(View.GONE);
					break;
				default:
					{
						myTextViewQuienes.setVisibility(View.GONE);
						myLnLytNombres.removeAllViews();
						for (Person person : MoneyUtils.getInstance().getListPersonsOperation()){
							String nom = person.getName();
							// Unlike the filledString test above, the middle name here is appended
							// whenever it is non-null.
							if (person.getMiddleName() != null){
								nom += " " +person.getMiddleName();
							}
							TextView nombre = new TextView(this);
							nombre.setText(nom);
							nombre.setTextAppearance(this, android.R.style.TextAppearance_Medium);
							nombre.setTextColor(getResources().getColor(R.color.white_drawer));
							nombre.setGravity(Gravity.CENTER);
							
							myLnLytNombres.addView(nombre);
						}
					}
					break;
				}
				
				if (getIntent().hasExtra(EXTRA_MESSAGE)) {
		            myMessage = getIntent().getStringExtra(EXTRA_MESSAGE);
		        }
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The result of the check is ignored, and onResume does nothing else.
		if (!checkSingletonStatus()) {
		}
	}

	

	/**
	 * Receives the replies to every CommMgr call made with it. The OK button is re-enabled first,
	 * so any reply, success or error, lets the user press again.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			((Button)findViewById(R.id.buttonOk)).setEnabled(true);//Boton ok

			//Actualizamos la respuesta con lo que devuelva el server
			if (msg.obj != null && msg.obj instanceof Response)
				myResponse = (Response) msg.obj;
			
			
			//Si ocurre un error en la sesion la gestionamos
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityConfirmacionEnvioSolicitud.this);
			
			// what 1000: respuesta correcta, what 1001: respuesta con error
			if (msg.arg1 == PETICION_SEND_MONEY_FEE && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				// Hemos realizado la operacion con exito
				MoneyUtils.getInstance().pushEventServerResponse("Send-confirmation-not-registered" , "Confirm" , true , msg );
				
				
				startActivityForResult(new Intent(ActivityConfirmacionEnvioSolicitud.this , ActivityEnvioSolicitudOk.class), ACTIVITY_RESULT_OPERACION_OK);
				
			} else if ((msg.arg1 == PETICION_SEND_MONEY_DO || msg.arg1 == PETICION_SEND_MONEY_CONTACT_DO) && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
				// Hemos realizado la operacion con exito
				MoneyUtils.getInstance().pushEventServerResponse("Send-confirmation" , "Confirm" , true , msg );
				
				startActivityForResult(new Intent(ActivityConfirmacionEnvioSolicitud.this , ActivityEnvioSolicitudOk.class), ACTIVITY_RESULT_OPERACION_OK);
			} else if (msg.arg1 == PETICION_REQUEST_MONEY && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				MoneyUtils.getInstance().pushEventServerResponse("Request-confirmation" , "Confirm" , true , msg );
				
				startActivityForResult(new Intent(ActivityConfirmacionEnvioSolicitud.this , ActivityEnvioSolicitudOk.class), ACTIVITY_RESULT_OPERACION_OK);
			} else if (msg.arg1 == PETICION_REQUEST_MONEY && myResponse.getCresol() != null &&  myResponse.getCresol().getStrCode() != null && myResponse.getCresol().getStrCode().equalsIgnoreCase("I1003")){
				startActivityForResult(new Intent(ActivityConfirmacionEnvioSolicitud.this , ActivityEnvioSolicitudOk.class), ACTIVITY_RESULT_OPERACION_OK);
			} else if (msg.arg1 == PETICION_ACCEPT_REQUEST_MONEY_DO && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				MoneyUtils.getInstance().processUserInfo((Response)msg.obj);		

				startActivityForResult(new Intent(ActivityConfirmacionEnvioSolicitud.this , ActivityEnvioSolicitudOk.class), ACTIVITY_RESULT_OPERACION_OK);
			} else {
				// Failure events are pushed only for what 1001 and only for the plain send, fee
				// and request codes. Contact-send and accept failures push no event. Both branches
				// show the error.
				if (msg.what == 1001){
					if (msg.arg1 == PETICION_SEND_MONEY_DO)
						MoneyUtils.getInstance().pushEventServerResponse("Send-confirmation" , "Confirm" , false , msg );
					else if (msg.arg1 == PETICION_SEND_MONEY_FEE)
						MoneyUtils.getInstance().pushEventServerResponse("Send-confirmation-not-registered" , "Confirm" , false , msg );
					else if (msg.arg1 == PETICION_REQUEST_MONEY)
						MoneyUtils.getInstance().pushEventServerResponse("Request-confirmation" , "Confirm" , false , msg );
					
					
					MoneyUtils.getInstance().showErrorComm(msg, ActivityConfirmacionEnvioSolicitud.this);
				} else
					MoneyUtils.getInstance().showErrorComm(msg, ActivityConfirmacionEnvioSolicitud.this);
			}
		}
	};


	protected void onOk(View v) {
		// The password is checked only when the field is not GONE. The typed text must equal
		// getMe().getPassword(), so a hidden field skips the check whatever it contains.
		if (!myEditTextContrasenia.getText().toString().equals(MoneyUtils.getInstance().getMe().getPassword()) && myEditTextContrasenia.getVisibility() != View.GONE) {
			Toast.makeText(this, getString(R.string.contrasenia_incorrecta), Toast.LENGTH_LONG).show();
		} else {
			// Only a VISIBLE field is recorded through updateLastPasswordWritten, so an INVISIBLE
			// field is checked but not recorded.
			if (myEditTextContrasenia.getVisibility() == View .VISIBLE)
				MoneyUtils.getInstance().updateLastPasswordWritten();
			// An operation that matches no branch makes OK do nothing.
			if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {
				sendEnvio();
			} else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_1 || MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_N){
				sendSolicitar();
			} else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ACEPTAR_PETICION) {
				aceptarPeticion();
			}
		}
	}


	private void aceptarPeticion() {
		((Button)findViewById(R.id.buttonOk)).setEnabled(false);
		// The button stays disabled until myHandler gets a reply. The first person's id goes
		// through Integer.parseInt, so a non-numeric id throws NumberFormatException here. The
		// expiry, fee and token values come from myResponse, and the request id and reply message
		// come from the singleton.
		MoneyUtils.getInstance().getCommMgr().acceptRequestMoneyDo( Integer.parseInt(MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap()) , myResponse.getExpirySVA() , myResponse.getExpiryDestSVA() , MoneyUtils.getInstance().getCurrentQuantity() , myResponse.getAmountFee() , myResponse.getTypeCashIn() , myResponse.getTokenId() , MoneyUtils.getInstance().getEachRequestId() , MoneyUtils.getInstance().getMessageResponse() , myHandler , PETICION_ACCEPT_REQUEST_MONEY_DO , ActivityConfirmacionEnvioSolicitud.this , null);
	}
	
	
	
	//////////////////////////////////////
	// REQUEST
	/////////////////////////////////
	private void sendSolicitar() {
		// Pushed before anything is sent, with the commission fixed at "0". It fires even when the
		// user later dismisses the dialog for more than 5 persons.
		MoneyUtils.getInstance().pushEvent(TAG_MANAGER_EVENT.requestConfirmationOK , TAG_MANAGER_KEYS.screenName.name() , "Request-confirmation" , TAG_MANAGER_KEYS.amount.name() , ""+MoneyUtils.getInstance().getCurrentQuantity() , TAG_MANAGER_KEYS.comission.name() , "0" , TAG_MANAGER_KEYS.nContacts.name() , ""+MoneyUtils.getInstance().getListPersonsOperation().size());
		// Example: six persons fail this test and get the dialog instead.
		if (MoneyUtils.getInstance().getListPersonsOperation().size() <= 5){
			//Si son 5 contactos o menos mandamos la solicitud y esperamos la respuesta en el handler
			((Button)findViewById(R.id.buttonOk)).setEnabled(false);
			MoneyUtils.getInstance().getCommMgr().requestMoney( MoneyUtils.getInstance().getListPersonsOperation() , MoneyUtils.getInstance().getMessageOperation() , MoneyUtils.getInstance().getCurrentQuantity(), MoneyUtils.getInstance().getCurrentQuantity() , myHandler , PETICION_REQUEST_MONEY , ActivityConfirmacionEnvioSolicitud.this , null);
		} else {
			new AlertDialog.Builder(ActivityConfirmacionEnvioSolicitud.this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.activity_request_more_than_5)).setPositiveButton(getString(R.string.dialog_error_aceptar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Realizamos la operacion sin handler y pasamos directamente a la pantalla de exito
					((Button)findViewById(R.id.buttonOk)).setEnabled(false);
					// With a null handler and a null context no reply reaches this screen, so the
					// success screen opens at once. If the dialog is dismissed instead, nothing is
					// sent and OK stays enabled.
					MoneyUtils.getInstance().getCommMgr().requestMoney( MoneyUtils.getInstance().getListPersonsOperation() , MoneyUtils.getInstance().getMessageOperation() , MoneyUtils.getInstance().getCurrentQuantity(), MoneyUtils.getInstance().getCurrentQuantity() , null , PETICION_REQUEST_MONEY , null , null);
					
					startActivityForResult(new Intent(ActivityConfirmacionEnvioSolicitud.this , ActivityEnvioSolicitudOk.class), ACTIVITY_RESULT_OPERACION_OK);
				}
			}).show();
		}
		
	}


	public void onBackPressed() {
		
		
	    String screenName = null;
	    MoneyUtils.TAG_MANAGER_EVENT event = null;
	    
	    // ACEPTAR_PETICION matches neither branch, so backing out of an acceptance pushes no
	    // event.
	    if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO){
	    		screenName = "Send-confirmation";
	    		event = TAG_MANAGER_EVENT.sendConfirmationCancel;
	    } else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_1 ||  MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_N) {
	    	screenName = "Request-confirmation";
	    	event = TAG_MANAGER_EVENT.requestConfirmationCancel;
	    }
    		
	    if (screenName != null){
        	MoneyUtils.getInstance().pushEvent(event , TAG_MANAGER_KEYS.screenName.name() , screenName , TAG_MANAGER_KEYS.amount.name() , ""+MoneyUtils.getInstance().getCurrentQuantity() , TAG_MANAGER_KEYS.comission.name() , "" , TAG_MANAGER_KEYS.nContacts.name() ,""+ MoneyUtils.getInstance().getListPersonsOperation().size());
        }
		

		
		Intent returnIntent = new Intent();
		// No rellenamos ninguno de los campos(condicion para indicar el boton
		// atras)
		setResult(ACTIVITY_RESULT_OPERACION_OK, null);

		//Animacion de salida
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every return from the success screen ends here, including the user backing out of it.
	 * Neither requestCode nor resultCode is checked, and the result is always RESULT_OK.
	 */
	protected void onActivityResult(int requestCode , int resultCode , Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//Animacion de salida
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		
		setResult(RESULT_OK, null);
		finish();
	}
	
	
	
	/**
	 * Returns true only for ENVIO when the first person's extension is FOUNDATION. equals is
	 * called on getExtension, so that value must not be null.
	 */
	protected boolean isEnvioAFoundation(){
		boolean retorno = false;
		
		if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO){
			Person destinatario = MoneyUtils.getInstance().getListPersonsOperation().get(0);
			if (destinatario != null && destinatario.getExtension().equals(Person.EXTENSION.FOUNDATION))
				retorno = true;
		}
		
		return retorno;
	}

	
	////////////////////////////////////
	//ENVIO
	////////////////////
	protected int myPantallaCargada;
	protected TextView myUsuarioEnvioNoRegistrado = null;
	protected LinearLayout myLnLytNombres;
	protected TextView myTextViewMostrar;
	
	/**
	 * Works out the contact fields from the first person. A registered foundation gets "ONG_" plus
	 * its name and no code. Any other registered person gets "YAAP" and its id. An unregistered
	 * person is handled in this order: Twitter id, Facebook id, the chosen agenda value, the first
	 * email, the first phone. If nothing matches, contactType stays "" and all codes stay null.
	 */
	protected void sendEnvio() {
		Person destinatario = MoneyUtils.getInstance().getListPersonsOperation().get(0);
		
		String contactType = "";
		String contactCode = null;
		String areaCode = null;
		String phoneNumber = null;
		String screenName;
		
		if (destinatario.getIdYaap() != null) {
			if (destinatario.getExtension().equals(Person.EXTENSION.FOUNDATION)) {
				contactType = "ONG_" + destinatario.getName();
			} else {
				contactType = "YAAP";
				contactCode = destinatario.getIdYaap();
			}
		} else if (destinatario.getType() == TYPE.TWITTER) {
			contactType = "TWITTER";
			contactCode = destinatario.getIdSocialTW();
		} else if (destinatario.getType() == TYPE.FACEBOOK) {
			contactType = "FACEBOOK";
			contactCode = destinatario.getIdSocialFB();
		} else if (destinatario.getType() == TYPE.AGENDA && MoneyUtils.filledString(destinatario.getTypeEmailOrPhoneChoosenToSendNoYaap()) && MoneyUtils.filledString(destinatario.getEmailOrPhoneChoosenToSendNoYaap())) {
			contactType = destinatario.getTypeEmailOrPhoneChoosenToSendNoYaap();
			if (destinatario.getTypeEmailOrPhoneChoosenToSendNoYaap().equals("PHONE")) {
				phoneNumber = destinatario.getEmailOrPhoneChoosenToSendNoYaap();
				// Every phone number is sent with the fixed area code "+34".
				areaCode = "+34";
			} else if (destinatario.getTypeEmailOrPhoneChoosenToSendNoYaap().equals("EMAIL")) {
				contactCode = destinatario.getEmailOrPhoneChoosenToSendNoYaap();
			}
		} else if (destinatario.getType() == TYPE.AGENDA && destinatario.getListEmail().size() > 0) {
			contactType = "EMAIL";
			contactCode = destinatario.getEmail();
		} else if (destinatario.getType() == TYPE.AGENDA && destinatario.getListPhoneNumber().size() > 0) {
			contactType = "PHONE";
			phoneNumber = destinatario.getListPhoneNumber().get(0);
			areaCode = "+34";
		}
		
		String contactDetail = destinatario.getName();
		
		
		// A registered recipient is paid directly. A foundation gets sendMoneyContactDo with the
		// IBAN and the in and out fees. Anyone else gets sendMoneyDo with the expiry, fee and
		// token values from myResponse. Each call parses the id with Integer.parseInt.
		if (destinatario.getIdYaap() != null) {
			screenName = "Send-confirmation";
			((Button)findViewById(R.id.buttonOk)).setEnabled(false);//Boton ok
			if (destinatario.getExtension().equals(Person.EXTENSION.FOUNDATION)) // enviamos al foundation
				MoneyUtils.getInstance().getCommMgr().sendMoneyContactDo(Integer.parseInt(destinatario.getIdYaap()), MoneyUtils.getInstance().getCurrentQuantity(), myMessage, myResponse.getIbanCode(),myResponse.getAmountInFee(), myResponse.getAmountOutFee(), myHandler, PETICION_SEND_MONEY_CONTACT_DO, ActivityConfirmacionEnvioSolicitud.this, null);
			else
				MoneyUtils.getInstance().getCommMgr().sendMoneyDo(Integer.parseInt(MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap()), myResponse.getNewExpirySVA(), myResponse.getNewExpirySVADest(), MoneyUtils.getInstance().getCurrentQuantity(), myResponse.getAmountFee(), myResponse.getTokenId(), myResponse.getTypeCashIn(), myMessage, myHandler, PETICION_SEND_MONEY_DO, ActivityConfirmacionEnvioSolicitud.this, null);
			
		} else {
			screenName = "Send-confirmation-not-registered";
			
			myContactTypeForNoYaapuser = contactType;
			myContactCodeForNoYaapuser = contactCode;
			myAreaCodeForNoYaapuser = areaCode;
			myPhoneNumberForNoYaapuser = phoneNumber;
			myContactDetailForNoYaapuser = contactDetail;
			
			((Button)findViewById(R.id.buttonOk)).setEnabled(false);//Boton ok
			
			//Usuario no registrado
			MoneyUtils.getInstance().getCommMgr().sendMoneyFee(new CoInfo(myContactTypeForNoYaapuser, myContactCodeForNoYaapuser , myAreaCodeForNoYaapuser , myPhoneNumberForNoYaapuser , myContactDetailForNoYaapuser) , MoneyUtils.getInstance().getCurrentQuantity(), MoneyUtils.getInstance().getUserInfo().getTypeCashIn(), null, myMessage, myHandler , PETICION_SEND_MONEY_FEE , ActivityConfirmacionEnvioSolicitud.this , null);
		}
		
		
		// The event is pushed as soon as the call starts, before any reply. It carries the
		// computed contactType, so the foundation case includes its name.
		MoneyUtils.getInstance().pushEvent(TAG_MANAGER_EVENT.sendConfirmationOK , TAG_MANAGER_KEYS.screenName.name() , screenName, TAG_MANAGER_KEYS.amount.name() , ""+MoneyUtils.getInstance().getCurrentQuantity(), TAG_MANAGER_KEYS.comission.name() , "" , TAG_MANAGER_KEYS.nContacts.name() , ""+MoneyUtils.getInstance().getListPersonsOperation().size() , TAG_MANAGER_KEYS.contactType.name() ,contactType);
	}
}
