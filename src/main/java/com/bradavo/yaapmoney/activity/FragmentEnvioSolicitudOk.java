/*
 * Confirmation screen shown after money is sent or requested. onActivityCreated fills the texts
 * from the MoneyUtils singleton (verb by operation type, amount, and the people involved), then
 * resets that shared state, so the summary must be built before the reset. The share icon opens a
 * plain-text share chooser, and the OK button, like back, returns RESULT_OK to the caller.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

public class FragmentEnvioSolicitudOk extends AbstractFragment
{
	protected TextView		myTextViewHas;
	protected TextView		myTextViewCantidad;
	protected TextView		myTextViewQuien;
	protected Button		myButtonOk;
	protected ImageView 	myImageViewShare;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if (checkSingletonStatus())
        {
           	// Activar el menu del fragment
          	setHasOptionsMenu(true);			

        	clearFragmentIntent();
        }
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.enviar_recibir_ok, container, false);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Tomar cada uno de los controles necesarios
		myTextViewHas = (TextView)getActivity().findViewById(R.id.textViewHas);
		myTextViewCantidad = (TextView)getActivity().findViewById(R.id.textViewCantidad);
		myTextViewQuien = (TextView)getActivity().findViewById(R.id.textViewQuienes);
		
		// Boton compartir
		myImageViewShare = (ImageView)getActivity().findViewById(R.id.imageViewShare);
		myImageViewShare.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onShare(v);
			}
		});		
		
		// Boton ok
		myButtonOk = (Button)getActivity().findViewById(R.id.buttonOk);
		myButtonOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onButtonOk(v);
			}
		});
		
		// Asignar los textos
		String has = getString(R.string.activity_enviar_solicitar_has_enviado);
		// Both request operations, one-to-one and one-to-many, switch the verb to the "requested"
		// text; any other operation keeps "sent".
		if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1 ||
			MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_N)
		{
			has = getString(R.string.activity_enviar_solicitar_has_solicitado);
		}		
		myTextViewHas.setText(has);
		// The amount is shown as returned with a euro sign appended, so 25 becomes "25 €".
		myTextViewCantidad.setText(MoneyUtils.getInstance().getCurrentQuantity() + " \u20ac");
		
		// One line per person, with the middle name added when present; Ana with middle name Ruiz
		// and Luis with none give "Ana Ruiz\nLuis\n".
		String quienes = "";
		for (Person person : MoneyUtils.getInstance().getListPersonsOperation())
		{
			quienes += person.getName();
			if (person.getMiddleName() != null)
			{
				quienes += " " + person.getMiddleName();
			}
			quienes += "\n";
		}
		myTextViewQuien.setText(quienes);
		
		// The shared list and operation are reset only after the texts above are built; a later
		// rebuild of this view would find the list empty and the operation VOID.
		MoneyUtils.getInstance().getListPersonsOperation().clear();
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
	}
	

	protected void onShare(View v)
	{
		String shareBody = getString(R.string.activity_enviar_solicitar_compartir);
		
		// ACTION_SEND with text/plain offers every app that accepts shared text; the subject, body
		// and chooser title come from string resources.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.activity_enviar_solicitar_compartir_subject));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.activity_enviar_solicitar_compartir_using)));
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}
	
	protected void onButtonOk(View v)
	{
		onBackPressed();
	}

	
	@Override
	public void onBackPressed() 
	{
		// The result is set before delegating, so the caller sees RESULT_OK with no data intent
		// whether the screen is left by back or by the OK button.
		setResult(Activity.RESULT_OK, null);
		// Nos despedimos y nos vamos a la anterior
		super.onBackPressed();
	}	
}
