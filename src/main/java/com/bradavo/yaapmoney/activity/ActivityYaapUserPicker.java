/*
 * Lists the users in MoneyUtils' getYaapListUsers and returns the chosen user's idYaap to the
 * caller. The adapter reads that shared list on every call, so its count and rows follow whatever
 * the list holds at that moment. A click on a person with a filled idYaap ends with RESULT_OK and
 * EXTRA_ID_YAAP. Any other click goes through onBackPressed, which sets RESULT_CANCELED.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

public class ActivityYaapUserPicker extends AbstractListActivity {
	public static final String EXTRA_ID_YAAP = "EXTRA_ID_YAAP";
	
	/**
	 * This is sent to the tracker from onCreate. Subclasses can override it to report another
	 * screen name.
	 */
	protected String getScreenName(){
		return "Profile-ListBlockedUsers";
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		boolean ok = false;
		Intent i = null;
		
		// Cojo el contacto seleccionado
		Person p = (Person)((ContactosSeleccionadosAdapter)getListAdapter()).getItem(position);
		
		// A null item or an empty idYaap takes the cancel path; the id is the only data handed
		// back.
		if (p != null && MoneyUtils.filledString(p.getIdYaap())){				
			i = new Intent();
			i.putExtra(EXTRA_ID_YAAP, p.getIdYaap());
			ok = true;
		} 
		
        if (!ok){
        	onBackPressed();
        } else {
        	setResult(RESULT_OK, i);
    		finish(); 
        }		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Comun de todas las pantallas
		setContentView(R.layout.activity_yaap_user_picker);

		// Envio de Evento al tracker
		MoneyUtils.getInstance().pushEventOpenScreen(getScreenName());
		
		// Comun de todas las pantallas con lista
		setListAdapter(new ContactosSeleccionadosAdapter()); 
		
		overridePendingTransition(R.anim.nextin, R.anim.nextout);
	}
	
	@Override
	public void onBackPressed() {
		// Actualizo el resultado
		setResult(RESULT_CANCELED);

		// The result is set before super finishes the activity, so the caller receives
		// RESULT_CANCELED.
		super.onBackPressed();
	}
	
	class ContactosSeleccionadosAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The shared list is read again on each call, and getItemId returns the position
			// itself, so the list index is the only identity an item has.
			return MoneyUtils.getInstance().getYaapListUsers().size();
		}

		@Override
		public Object getItem(int position) {
			return MoneyUtils.getInstance().getYaapListUsers().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			Person p = (Person)getItem(position);
			
			// Null or blocked entries still take up their position but render the empty layout.
			// This keeps row positions equal to list indexes, which onListItemClick relies on.
			if(p != null && !p.isBlocked()){
				row = getLayoutInflater().inflate(R.layout.item_list_contacts, parent, false);
								
				// Recojo elementos
				ViewHolder holder = (ViewHolder) row.getTag();
				if (holder == null) {
					holder = new ViewHolder(row);
					row.setTag(holder);
				}
				
				Person contact = (Person)getItem(position);
				if(contact != null){
					holder.setName(contact.getName());
					
					// Si tiene imagen se carga y si no se calculan las iniciales
					if (contact.getImageSmall() != null){
						holder.setPortrait(contact.getImageSmall());
					} else {
						holder.setInitials(MoneyUtils.getInitials(contact));
					}
					
					// Controlo para quitar el boton si es correspondiente
					if (contact.getIdYaap() != null){
						holder.setIsYaapContact(true);
					} else {
						holder.setIsYaapContact(false);
					}
					
					// Control del seleccionado
					holder.getCheckBoxSelected().setVisibility(View.GONE);					
					holder.getCheckBoxSelected().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});

				} else {
					row = getLayoutInflater().inflate(R.layout.empty, parent, false);
				}
			} else {
				row = getLayoutInflater().inflate(R.layout.empty, parent, false);	
			}
	
				
			return row;
		}
	}
}
