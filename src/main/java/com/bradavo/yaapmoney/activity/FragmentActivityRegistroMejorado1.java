/*
 * Hosts FragmentRegistroMejorado1 with extras built by getCallingIntent: the security-questions
 * Response, a Facebook flag and a source tag. On a first start it resets the MoneyUtils singleton
 * and adds the fragment. After recreation it looks up the fragment the framework restored.
 * Activity results go to the active Facebook Session whenever the fragment reports Facebook use,
 * and back presses are left to the fragment.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class FragmentActivityRegistroMejorado1 extends FragmentActivityAbstract {
	public static final String EXTRA_RESPONSE_SECURITY_QUESTIONS = "EXTRA_RESPONSE_SECURITY_QUESTIONS";
	
	protected FragmentRegistroMejorado1 myCurrentFragment;
	
	public static Intent getCallingIntent(Context context, Response aResponse, boolean aRegistroInducido, boolean aUseFacebook) {
		Intent intent = new Intent(context, FragmentActivityRegistroMejorado1.class);
		intent.putExtra(EXTRA_RESPONSE_SECURITY_QUESTIONS, aResponse);
		intent.putExtra("PARAM_USE_FACEBOOK", aUseFacebook);
		// For example, aRegistroInducido true stores ENVIO_UN_EURO.name(), and false stores
		// NORMAL.name(). The value travels as a string, not as the enum.
		intent.putExtra("EXTRA_SOURCE", aRegistroInducido ? MoneyUtils.SOURCE.ENVIO_UN_EURO.name() : MoneyUtils.SOURCE.NORMAL.name());
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(checkSingletonStatus()){
			
			// A null bundle means a first creation. On recreation the framework restores the
			// fragment itself, and adding it again would put two copies in the container.
			if(savedInstanceState == null){
				// A new user starts from an empty profile: no e-mail left by a failed login before it
				MoneyUtils.getInstance().reset();
				myCurrentFragment = FragmentRegistroMejorado1.newInstance();

				getFragmentManager().beginTransaction().add(android.R.id.content, myCurrentFragment).commit();
				overridePendingTransition(R.anim.nextin, R.anim.nextout);
			}else{
				myCurrentFragment = (FragmentRegistroMejorado1) getFragmentManager().findFragmentById(android.R.id.content);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(myCurrentFragment.isFacebook()){
			// Results are passed to the Facebook Session only when the fragment uses Facebook, so
			// a Facebook login started there can complete.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		
		overridePendingTransition(R.anim.previn, R.anim.prevout);
	}
	
	public void onBackPressed() {
		// There is no super call, so the fragment alone decides whether the activity finishes.
		myCurrentFragment.onBackPressed();
	};
}
