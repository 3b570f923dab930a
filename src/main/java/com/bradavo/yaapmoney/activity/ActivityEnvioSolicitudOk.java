/*
 * Confirmation screen shown after a send, a request or an invitation, driven entirely by the
 * current operation and the person list held in MoneyUtils. onCreate picks the screen name used
 * for events, one of two layouts, the heading, the amount and the list of recipient names. It
 * records in myPantallaCargada which variant was loaded. The share icon opens a chooser with a
 * text that depends on the operation. Both the OK button and the back key return RESULT_OK with
 * the reverse transition.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

public class ActivityEnvioSolicitudOk extends AbstractActivity {

	// UI: Pantalla envio OK
	protected TextView  myTextViewHas;
	protected TextView  myTextViewCantidad;
	protected TextView  myTextViewQuien;
	protected ImageView myImageViewShare;
	protected Button    myButtonOk;
	protected LinearLayout myLnLytNombres;
	
	/**
	 * Loaded variant: 1 for the enviar_recibir_ok layout, 2 for a send to an unregistered person,
	 * 3 for an invitation; it is 0 only until onCreate chooses.
	 */
	protected int myPantallaCargada;
	/**
	 * Stays null for operations not matched below, and then no open-screen event is pushed.
	 */
	protected String myScreenName = null; 
	
	public ActivityEnvioSolicitudOk() {
		super();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (checkSingletonStatus()) {
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (checkSingletonStatus()) {
		
			MoneyUtils.getInstance().sendGetUserInfo();
			
			if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.ENVIO) {
				// In a send, the first person in the list is the recipient, so the list must hold
				// at least one person; a null yaap id marks a person who is not registered.
				if (MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() == null) 
					myScreenName = "Send-result-not-registered";
				else 
					myScreenName = "Send-result";
			} else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1) { 
				myScreenName = "Request-result";
			} else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_N) { 
				myScreenName = "Request-result-multiple";
			} else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.INVITACION) { 
				// Set to 3 before the layout choice, because the later check only replaces 0; this
				// keeps invitations apart from unregistered sends.
				myPantallaCargada = 3;
				if (MoneyUtils.getInstance().getListPersonsOperation() != null) {
        			// The invite screen name follows the head count: one person gives
        			// "individual", more gives "multiple", and an empty or null list falls back to
        			// "Invite-selectContact".
        			if (MoneyUtils.getInstance().getListPersonsOperation().size() == 1)
        				myScreenName = "Invite-result-individual";
        			else if (MoneyUtils.getInstance().getListPersonsOperation().size() > 1)
        				myScreenName = "Invite-result-multiple";
        			else
        				myScreenName = "Invite-selectContact";
        		} else {
        			myScreenName = "Invite-selectContact";
        		}
			}
			
			if (myScreenName != null) {
				MoneyUtils.getInstance().pushEventOpenScreen(myScreenName);
			}
			
			// Seleccionar la activity a mostrar
			if (((MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.ENVIO) && (MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() == null)) ||
					(MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.INVITACION) ){
				// Unregistered sends and invitations share this layout. Registered sends and both
				// request types use enviar_recibir_ok.
				setContentView(R.layout.enviar_no_registrado_ok);
			
				// An unregistered send arrives here with 0 and becomes 2, while an invitation
				// keeps the 3 set earlier.
				if (myPantallaCargada == 0)
					myPantallaCargada = 2;
			} else {
				setContentView(R.layout.enviar_recibir_ok);
				myPantallaCargada = 1;
			}
			
			// Ocultar textViewHas2, textViewHas3, la cantidad y el botón de compartir
			if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.INVITACION) {
				((TextView)findViewById(R.id.textViewHas2)).setVisibility(TextView.GONE);
				((TextView)findViewById(R.id.textViewHas3)).setVisibility(TextView.GONE);
				((TextView)findViewById(R.id.textViewCantidad)).setVisibility(TextView.GONE);
				((ImageButton)findViewById(R.id.imageViewShare)).setVisibility(TextView.GONE);
			}
			
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			
	    	myTextViewHas      = (TextView)findViewById(R.id.textViewHas);        
	    	myTextViewCantidad = (TextView)findViewById(R.id.textViewCantidad);
	    	myTextViewQuien    = (TextView)findViewById(R.id.textViewQuienes);    
	    	// The share icon is looked up in whichever layout was loaded, so both layouts need a
	    	// view with this id; in invitations it is already hidden.
	    	myImageViewShare   = (ImageView)findViewById(R.id.imageViewShare);
	    	myLnLytNombres     = (LinearLayout) findViewById(R.id.lnLytNombres);
	    	myImageViewShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MoneyUtils.getInstance().pushEventButtonClick(myScreenName,"Share");
					onShare(v);
				}
			});
	    	
	    	myButtonOk = (Button)findViewById(R.id.buttonOk);
	    	myButtonOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	    			MoneyUtils.getInstance().pushEventButtonClick(myScreenName,"OK");
					onButtonOk(v);
				}
			});
	    	
	    	// The heading starts as the sent text and is replaced below for requests, unregistered
	    	// sends and invitations.
	    	String hasTexto = getString(R.string.activity_enviar_solicitar_has_enviado);
	    	if ( (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1) || 
	    		 (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_N) ){
	    		hasTexto = getString(R.string.activity_enviar_solicitar_has_solicitado);
	    	}
	    	
	    	if ( (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.ENVIO) &&
	    		 (MoneyUtils.getInstance().getListPersonsOperation().get(0).getIdYaap() == null) ){
	    		// Name shown for the unregistered recipient, with the middle name appended after a
	    		// space when it is present.
	    		String quien = MoneyUtils.getInstance().getListPersonsOperation().get(0).getName();
	    		
	    		if (MoneyUtils.getInstance().getListPersonsOperation().get(0).getMiddleName() != null)
	    			quien += " "+MoneyUtils.getInstance().getListPersonsOperation().get(0).getMiddleName();
			    		
	    		hasTexto = getString(R.string.activity_envio_no_registrado_ok_1);
	    		((TextView)findViewById(R.id.textViewHas2)).setText(quien);
	    	} else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.INVITACION) {
	    		// Invitations use their own heading; the reward text below is built from the MGM
	    		// host and guest amounts.
	    		hasTexto = getString(R.string.fragment_mgm_confirmacion_has_invitado);
	    		
	    		// Equal host and guest amounts use a single message with one amount. Otherwise the
	    		// message depends on whether more than one person was invited. Without MGM info
	    		// there are no amounts to tell.
	    		if (MoneyUtils.getInstance().getUserInfo().getMGMInfo() == null) {
	    		} else if (MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount().equalsIgnoreCase(MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount())) {
	    			((TextView)findViewById(R.id.textViewTeAvisaremos)).setText(getString(R.string.fragment_mgm_confirmacion_recibiras_igual, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount()));
	    		} else {
	    			((TextView)findViewById(R.id.textViewTeAvisaremos)).setText((MoneyUtils.getInstance().getListPersonsOperation() != null && MoneyUtils.getInstance().getListPersonsOperation().size() > 1) ?
	    				getString(R.string.fragment_mgm_confirmacion_recibiras_distinto_multiple, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount(), MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount()) :
	    				getString(R.string.fragment_mgm_confirmacion_recibiras_distinto, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount(), MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount()));
	    		}
	    		
	    		// The reward text is hidden while the MGM info is missing or inactive.
	    		if (MoneyUtils.getInstance().getUserInfo().getMGMInfo() == null || !MoneyUtils.getInstance().getUserInfo().getMGMInfo().isMyActive())
	    			((TextView)findViewById(R.id.textViewTeAvisaremos)).setVisibility(TextView.GONE);
	    	}
	    	
	    	// Cargando textos siempre estaticos
	    	myTextViewHas.setText(hasTexto);
	    	// The amount comes from the shared current quantity; in invitations its view is
	    	// already hidden.
	    	myTextViewCantidad.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getCurrentQuantity()));
	    	// The single-name view is always hidden. Names are listed instead, one TextView each,
	    	// inside myLnLytNombres.
	    	myTextViewQuien.setVisibility(View.GONE);
	    	
	    	// Cargando textos en jerarquía de layout
	        switch(myPantallaCargada) {
	        case 2: 
	        	myLnLytNombres.setVisibility(LinearLayout.GONE);
	        	break;
	        	
	        default: 
	        	myLnLytNombres.setVisibility(LinearLayout.VISIBLE);
	        	// Clearing first keeps the list from holding rows left over from an earlier fill.
	        	myLnLytNombres.removeAllViews();
	        	
	        	// A null person list leaves the container empty but visible.
	        	if (MoneyUtils.getInstance().getListPersonsOperation() != null)
	        	for (Person personaActual:MoneyUtils.getInstance().getListPersonsOperation()) {
		    		String quien = personaActual.getName();
		    		
		    		if (personaActual.getMiddleName() != null)
		    			quien += " " + personaActual.getMiddleName();
			    	
		    		// Each name gets a centred, medium-size text view in the white_drawer colour,
		    		// built in code rather than inflated.
		    		TextView myTextView = new TextView(this);
		    		myTextView.setText(quien);
		    		
		    		myTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		    		
		    		myTextView.setTextColor(getResources().getColor(R.color.white_drawer));
		    		myTextView.setLinkTextColor(Color.WHITE);
		    		myTextView.setGravity(Gravity.CENTER);
		    		
		    		myLnLytNombres.addView(myTextView);

	    		}
	        	break;
	        }
		}
	}

	/**
	 * Requests get the request text; invitations and every other operation get the send text.
	 * Invitations also push a Share click under "Invite-result-multiple", in addition to the one
	 * the listener pushed with myScreenName.
	 */
	protected void onShare(View v) {
		String shareBody = null;
		
		if ( (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1) || 
	    		 (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_N) ){
			shareBody = getString(R.string.activity_enviar_solicitar_compartir_solicitud);
		} else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.INVITACION) {
			shareBody = getString(R.string.activity_enviar_solicitar_compartir_envio);
			MoneyUtils.getInstance().pushEventButtonClick("Invite-result-multiple","Share");
		} else {
			shareBody = getString(R.string.activity_enviar_solicitar_compartir_envio);
		}
		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.activity_enviar_solicitar_compartir_subject));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.activity_enviar_solicitar_compartir_using)));
	}
	
	/**
	 * OK and the back key take the same exit path, so both set RESULT_OK.
	 */
	protected void onButtonOk(View v) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed() closes the screen, so it is the result
		// the caller receives.
		this.setResult(RESULT_OK, null);
		this.overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onBackPressed();
	}
}
