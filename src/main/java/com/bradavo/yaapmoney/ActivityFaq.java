/*
 * Shows the FAQ screen by recording a "Profile-Help" open-screen event, then, on first creation
 * only, adding a WebviewFragment built from the raw faq resource into the container; after
 * recreation the fragment manager restores the existing fragment, so it is not added twice.
 */
package com.bradavo.yaapmoney;

import android.os.Bundle;

import com.bradavo.yaapmoney.activity.AbstractActivity;
import com.bradavo.yaapmoney.activity.WebviewFragment;

public class ActivityFaq extends AbstractActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_faq);
		
		MoneyUtils.getInstance().pushEventOpenScreen("Profile-Help");
		
		if (savedInstanceState == null) {
		      // Generar fragment y enlazarlo.
		      WebviewFragment webviewFragment = WebviewFragment.newInstance(R.raw.faq);

		      getFragmentManager().beginTransaction()
		          .add(R.id.container, webviewFragment).commit();
		    } 	
		
	}
	
	

}
