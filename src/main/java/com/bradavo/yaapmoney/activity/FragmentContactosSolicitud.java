/*
 * Shows and edits the people attached to the current money operation, a list held in the
 * MoneyUtils singleton that the adapter reads directly rather than copying. The add button, or an
 * empty list on resume, opens FragmentContactos as a multi-pick picker with request code 0. When
 * the picker's result arrives in onResume, new people are merged into the shared list and a close
 * message is posted to the handler, which ends the screen through onOk and onBackPressed.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

import java.util.List;

public class FragmentContactosSolicitud extends AbstractFragment
{
	protected	ContactosSeleccionadosAdapter	myAdapter;
	private		ListView						myListView;
	/**
	 * Request code that onResume matches against getRequestCode() to recognise the picker's
	 * answer.
	 */
	private static final int ACTIVITY_RESULT_PICK_CONTACT = 0;

	/**
	 * Message code for closing; any other what value reaching the handler is shown as a
	 * communication error.
	 */
	private static final int WHAT_CLOSE = 0;
    Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// The generic processing runs first for every message, before the close-or-error
			// branch below.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, getActivity());

			if (msg.what == WHAT_CLOSE)
				onOk();
			else
				MoneyUtils.getInstance().showErrorComm(msg, getActivity());
		}
	};

	@Override
	public void onBackPressed() 
	{
		// Nos despedimos y nos vamos a la anterior
		super.onBackPressed();
	}	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if (checkSingletonStatus())
        {
          	// Activar el menu del fragment
           	setHasOptionsMenu(true);			
        	// The adapter holds no data of its own; every call reads the shared list, so changes
        	// made elsewhere show after the next redraw.
        	myAdapter = new ContactosSeleccionadosAdapter();      	
        	clearFragmentIntent();
        }
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.fragment_contactos_solicitud, container, false);
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		myListView = (ListView)getActivity().findViewById(android.R.id.list);
		myListView.setAdapter(myAdapter);
	   
	    ((Button) getActivity().findViewById(R.id.buttonAniadir)).setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
				onAniadir();
	        }
	    });
	    
	    ((Button) getActivity().findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	onOk();
	        }
	    });	    
	    
	}
	
	protected void onOk()
	{
		onBackPressed();
	}	

	protected void onAniadir()
	{
		Intent intent = new Intent(getActivity(), FragmentContactos.class);
		intent.putExtra("EXTRA_MODE_PICKER", FragmentContactos.MODE_PICKER.PICK_SEVERAL);
		startFragmentForResult(new FragmentContactos(), FragmentContactosSolicitud.ACTIVITY_RESULT_PICK_CONTACT, intent);
	}
	

    @Override
	public void onResume() 
	{
		super.onResume();
        if (checkSingletonStatus())
        {
	        if (onResumeResult())
	        {
	        	// A picker result with RESULT_OK and a result intent merges the returned people;
	        	// any other result code for that request still closes this screen, so cancelling
	        	// the picker leaves here too.
	        	if (getResult() != null &&
					getRequestCode() == FragmentContactosSolicitud.ACTIVITY_RESULT_PICK_CONTACT &&
					getResultCode() == Activity.RESULT_OK) 
		        {
				    List<Person> list = (List<Person>) getResult().getSerializableExtra("RET_CONTACTS");
				    for (Person per:list)
				    {
				    	// contains() relies on Person equality, so people already present are
				    	// skipped; picking A and B when A is already listed adds only B.
				    	if (!MoneyUtils.getInstance().getListPersonsOperation().contains(per))
				    	{
					    	MoneyUtils.getInstance().getListPersonsOperation().add(per);
				    	}
				    }
				    // Posting through the handler runs onOk on a later pass of the message loop,
				    // after onResume has returned, not inside it.
				    myHandler.sendEmptyMessage(FragmentContactosSolicitud.WHAT_CLOSE);
		        }	      
	        	else if (getRequestCode() == FragmentContactosSolicitud.ACTIVITY_RESULT_PICK_CONTACT &&
					getResultCode() != Activity.RESULT_OK) 
		        {
				    // Fallo
				    myHandler.sendEmptyMessage(FragmentContactosSolicitud.WHAT_CLOSE);
		        }
	        }
	        else if (MoneyUtils.getInstance().getListPersonsOperation().size() == 0)
	        {
	        	// With no pending result, an empty selection jumps straight to the picker, so this
	        	// screen is not left showing an empty list.
	        	onAniadir();
	        }
        }
	}




	class ContactosSeleccionadosAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount() 
		{
			return MoneyUtils.getInstance().getListPersonsOperation().size();
		}

		@Override
		public Object getItem(int position) 
		{
			return MoneyUtils.getInstance().getListPersonsOperation().get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row = convertView;
			if (row == null) 
			{
				// Obtenemos el layout inflater para esta actividad
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.item_list_contacts, parent, false);
		    }
			
			// Manejar al holder que va a contener el layout
		    ViewHolder holder = (ViewHolder) row.getTag();
		    // The holder is cached in the row tag so a recycled row reuses it instead of building
		    // a new one.
		    if (holder == null) 
			{
		        holder = new ViewHolder(row);
		        row.setTag(holder);
	        }
		    
		    // Obtenemos la persona a pintar
		    final Person  contact = (Person)getItem(position);

		    // Caja de texto
		    holder.setName(contact.getName());
		    
			// Imagen de contacto si la hubiera
		    if (contact.getImageSmall() != null)
		    	holder.setPortrait(contact.getImageSmall());
		    else
			    holder.setInitials(MoneyUtils.getInitials(contact));
		    	
		    // Si es contacto yaapp o no
		    holder.setIsYaapContact(contact.getIdYaap() != null ? true : false);
		    
		    // Si esta seleccionado o no
		    holder.getCheckBoxSelected().setChecked(MoneyUtils.getInstance().getListPersonsOperation().contains(contact));
		    
		    // Rows start checked because every item comes from the same list the check tests; the
		    // listener is replaced on each bind so it acts on the person now shown in the recycled
		    // row.
		    final CheckBox chSelected = holder.getCheckBoxSelected();
		    holder.getCheckBoxSelected().setOnClickListener(new View.OnClickListener()
		    {
				@Override
				public void onClick(View v) 
				{
		    		// Agregar o quitar de la seleccion
				    if (chSelected.isChecked())
				    {
				    	if (!MoneyUtils.getInstance().getListPersonsOperation().contains(contact))
				    	{
					    	MoneyUtils.getInstance().getListPersonsOperation().add(contact);
				    	}	
				    }
				    else
				    {
				    	// Unticking removes by Person equality; the row is not redrawn here, so
				    	// ticking it again re-adds that person, with the contains() guard
				    	// preventing duplicates.
				    	MoneyUtils.getInstance().getListPersonsOperation().remove(contact);
				    }
				}
		    });
		    
			return row;
		}		
	}
}
