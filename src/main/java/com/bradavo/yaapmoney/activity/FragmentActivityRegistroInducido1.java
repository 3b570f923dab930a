package com.bradavo.yaapmoney.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bradavo.yaapmoney.R;

/**
 * Host of FragmentRegistroInducido1, the first screen of the induced registration (send 1 € to a
 * friend while registering).
 */
public class FragmentActivityRegistroInducido1 extends FragmentActivityAbstract {

	public static Intent getCallingIntent(Context context, boolean aFromApp) {
		return new Intent(context, FragmentActivityRegistroInducido1.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment finds its views through the activity, so it is the content view. After a
		// recreation the fragment manager restores it.
		if (checkSingletonStatus() && savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, newFragment()).commit();
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
		}
	}

	/** The screen this activity hosts. */
	protected Fragment newFragment() {
		return FragmentRegistroInducido1.newInstance();
	}

	/** Skip: the first-time entry screen (log in or register). */
	public void goLogin() {
		startActivity(new Intent(this, ActivityLoginRegister.class));
		finish();
	}
}
