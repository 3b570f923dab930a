package com.bradavo.yaapmoney.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Host of FragmentRegistroInducido2, the induced registration itself (send 1 € to a friend while
 * registering). Results of its screens reach the fragment through the support FragmentActivity.
 */
public class FragmentActivityRegistroInducido2 extends FragmentActivityRegistroInducido1 {

	public static Intent getCallingIntent(Context context, boolean aFromApp) {
		return new Intent(context, FragmentActivityRegistroInducido2.class);
	}

	@Override
	protected Fragment newFragment() {
		return FragmentRegistroInducido2.newInstance();
	}

	/** The first-time entry screen (log in or register); the fragment finishes this activity. */
	@Override
	public void goLogin() {
		startActivity(new Intent(this, ActivityLoginRegister.class));
	}
}
