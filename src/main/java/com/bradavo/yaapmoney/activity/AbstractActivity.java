package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class AbstractActivity extends Activity  {
	
	public static final String EXTRA_SCREEN_NAME = "EXTRA_SCREEN_NAME"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	/** Controlar si esta o no vivo el singleton */
	protected boolean checkSingletonStatus() {
		boolean retorno = true;
		// Uses the check that ignores user info, unlike the fragments and AbstractListActivity,
		// which use isValid(). On failure the splash is opened and this activity finishes, so
		// callers must stop when this returns false.
		if (!MoneyUtils.isValidNoMatterUserInfo()) {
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
	
	
	/** Controlar errores de login */
	protected boolean checkValidUser(Message aMsg, String aEmail) {
		
		boolean retorno = true;
		// vemos si hay un codigo de error en usuario y contraseña
		if (aMsg.arg2 == 401) {
			// usuario erroneo
			// ver si han mandado ya muchos errores en el login 
			int intentosErroneos = MoneyUtils.getInstance().incResetLoginErrors(aEmail); 
			// The counter for this email comes from incResetLoginErrors. The result is false only
			// once it reaches max_intentos_login_ko. Any arg2 other than 401 returns true.
			if (intentosErroneos >= getResources().getInteger(R.integer.max_intentos_login_ko)) {
				// se han pasado de intentos fallidos
				retorno = false;
			}
		}
		
		return retorno;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
            	// el boton up, es como el back, hago backpressed
                onBackPressed();
                return true;
           
        }

        return super.onOptionsItemSelected(item);
    }
    
	/** While the user is leaving the app (the close sign is set), the screens left below close too. */
	@Override
	protected void onResume() {
		super.onResume();
		if (MoneyUtils.isCloseSign()) {
			finish();
		}
	}

    @Override
	public void onUserInteraction() {		
		super.onUserInteraction();
		// On every touch, if the singleton is gone the user is sent to the splash and the
		// interaction is not forwarded.
		if (checkSingletonStatus()) {
			MoneyUtils.getInstance().onUserInteraction();
		}
	}
}
