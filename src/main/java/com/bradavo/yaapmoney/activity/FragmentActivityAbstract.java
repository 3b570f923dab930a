package com.bradavo.yaapmoney.activity;

import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

/**
 * Base for fragment screens. It gives them the same singleton check and interaction reporting as
 * the other screens.
 */
public class FragmentActivityAbstract extends FragmentActivity{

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

		// Interaction is reported only while the singleton is valid. Otherwise the check has
		// already sent the user to the splash.
		if(checkSingletonStatus()){
			MoneyUtils.getInstance().onUserInteraction();
		}
	}
	
	protected boolean checkSingletonStatus(){
		boolean retorno = true;
		
		if(!MoneyUtils.isValidNoMatterUserInfo()){
	        retorno = false;
			MoneyUtils.launchSplash(this); 
			finish();                      
		}
		
		return retorno;
	}
	
	/**
	 * Returns false only on a 401 once the count from incResetLoginErrors reaches
	 * max_intentos_login_ko. With a limit of 3, the third 401 returns false. Any other code
	 * returns true.
	 */
	protected boolean checkValidUser(Message aMsg, String aEmail){
		boolean retorno = true;
		
		// 401: no autorizado
        if (aMsg.arg2 == 401){
        	int intentosErroneos = MoneyUtils.getInstance().incResetLoginErrors(aEmail);
        	 // Si se ha superado el valor de numero de intentos se sale a la pantalla de login para que escriba de nuevo otro mail
        	if ( intentosErroneos >= getResources().getInteger(R.integer.max_intentos_login_ko)){
                retorno = false;
        	}
        } 
        
        return retorno;
	}
	

}
