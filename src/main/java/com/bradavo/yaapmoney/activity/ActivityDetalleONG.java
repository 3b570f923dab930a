/*
 * Shows the foundations from the shared MoneyUtils list whose category matches, ignoring case, the
 * EXTRA_CATEGORY string put in the starting intent. The list is filtered once, when the adapter is
 * built. Tapping a row logs a sendContactSelected event, stores ENVIO as the current operation and
 * the foundation's person as the detail contact in MoneyUtils, then closes with RESULT_OK. The
 * back key closes with RESULT_CANCELED instead.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetalleONG extends AbstractListActivity {

	protected ONGAdapter myAdapter;           // Adaptador para el listado de fundaciones de la categoría
	protected String     myCategory;
	/**
	 * Intent extra key whose string value selects which foundations are listed.
	 */
	public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Response.FoundationInfoData foundation = (Response.FoundationInfoData)myAdapter.getItem(position);
		
		if (foundation != null) {
			String aScreenName = "Send-selectContact-";
			String aIsYaap     = "YES";
			String aContactType = "ONG_" + foundation.getName();
			// The screen name is "Send-selectContact-yaap" for every foundation; only the contact
			// type, "ONG_" followed by the name, changes from row to row.
			aScreenName = aScreenName + "yaap";
			
			MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.sendContactSelected,
			   		MoneyUtils.TAG_MANAGER_KEYS.contactType.name(),aContactType,
			   		MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),aScreenName,
			   		MoneyUtils.TAG_MANAGER_KEYS.isYaap.name(),aIsYaap);
			
			// The result and the shared operation and contact are all set before finish(), so they
			// are in place when this screen closes.
			this.setResult(RESULT_OK);
			MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.ENVIO);
			MoneyUtils.getInstance().setDetailContact(foundation.getPerson());
			this.finish();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (checkSingletonStatus()) {
        
	        setContentView(R.layout.fragment_foundations);
	        
	        // Obtenemos los datos aportados por la activity anterior
	        Intent intentFrom = getIntent();
	        
	        // A missing extra gives null here; equalsIgnoreCase(null) returns false, so the
	        // adapter then holds no foundations.
	        myCategory = intentFrom.getStringExtra(EXTRA_CATEGORY);
	        
	        // Creando el Adaptador
	        myAdapter = new ONGAdapter(myCategory);
	        
	        // Enganchándolo a la lista
	        getListView().setAdapter(myAdapter);
	        
        }
    }
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public class ONGAdapter extends BaseAdapter {
		
		/**
		 * Snapshot of the matching foundations; later changes to the shared list do not reach this
		 * adapter.
		 */
		protected List<Response.FoundationInfoData>   myFoundations = new ArrayList<Response.FoundationInfoData>();
		protected String myCategory;
		
		public ONGAdapter() {
			super();
		}
		
		public ONGAdapter(String aCategory) {
			super();
			
			myCategory = aCategory;
			for (Response.FoundationInfoData f : MoneyUtils.getInstance().getListFoundations()) {
				if (f.getCategory().equalsIgnoreCase(myCategory))
					myFoundations.add(f);
			}
		}
		
		@Override
		public int getCount() {
			return myFoundations.size();
		}

		@Override
		public Object getItem(int position) {
			return myFoundations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so a foundation must be found by its position, not by its
			// id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Response.FoundationInfoData foundation = (Response.FoundationInfoData)getItem(position);
			// A new row is inflated on every call; the recycled convertView is not reused.
			convertView   = getLayoutInflater().inflate(R.layout.item_list_contacts, parent,false);
			ViewHolder vh = new ViewHolder(convertView);
			
			vh.setCheckBoxEnabled(false);
			vh.setIsYaapContact(true);
			vh.setName(foundation.getName());
			
			// Initials are the first two characters of the name, so "Cruz" gives "Cr". A
			// one-letter name gives that letter, and an empty name gives "".
			String iniciales = "";
			if (foundation.getName().length() >= 2)
				iniciales = foundation.getName().substring(0, 2);
			else if (foundation.getName().length() == 1)
				iniciales = foundation.getName().substring(0, 1);
			vh.setInitials(iniciales);
			
			// The portrait is set only when a photo exists; otherwise it stays as the row layout
			// provides it.
			if (foundation.getFoto() != null)
				vh.setPortrait(foundation.getFoto());
			
			return convertView;
		}
	}
}
