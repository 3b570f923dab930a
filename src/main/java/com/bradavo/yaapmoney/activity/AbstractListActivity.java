package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.view.MenuItem;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class AbstractListActivity extends ListActivity {
	
	
	/** Controlar si esta o no vivo el singleton */
	protected boolean checkSingletonStatus() {
		boolean retorno = true;
		// Uses isValid(), not the user-info-independent check of AbstractActivity. On failure it
		// opens the splash and finishes, so callers must stop on false.
		if (!MoneyUtils.isValid()) {
			// si el singleton no es valido, voy al splash
			retorno = false;
			MoneyUtils.launchSplash(this);
			finish();
		}
		return retorno;	
	}
	
	// Muestra una popup de Ok  
	public void showPopup(String aMessage) {
		 
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(aMessage)
				.setPositiveButton(getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// no hay que hacer nada							
							}
						}).show();
		
	}
			
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
            	// el boton up, es como el back, hago backpressed
                onBackPressed();
                // Consumes the Up press so the superclass never sees it.
                return true;
           
        }

        return super.onOptionsItemSelected(item);
    }
}
