package com.bradavo.yaapmoney.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradavo.yaapmoney.R;

/**
 * Host of FragmentRegistroInducido2, the induced registration itself (send 1 € to a friend while
 * registering). Results of its screens reach the fragment through the support FragmentActivity.
 */
public class FragmentActivityRegistroInducido2 extends FragmentActivityAbstract {
	public static final String EXTRA_FROM_APP = "EXTRA_FROM_APP";

	public static Intent getCallingIntent(Context context, boolean aFromApp) {
		Intent intent = new Intent(context, FragmentActivityRegistroInducido2.class);
		intent.putExtra(EXTRA_FROM_APP, aFromApp);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment finds its views through the activity, so it is the content view. After a
		// recreation the fragment manager restores it.
		if (checkSingletonStatus() && savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, FragmentRegistroInducido2.newInstance()).commit();
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
		}
	}

	/** The first-time entry screen (log in or register); the fragment finishes this activity. */
	public void goLogin() {
		startActivity(new Intent(this, ActivityLoginRegister.class));
	}
}
