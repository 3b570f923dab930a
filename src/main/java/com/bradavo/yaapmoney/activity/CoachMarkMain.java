/*
 * Shows a caller-chosen layout as an overlay. It closes on the OK menu action or, after a status
 * check, on the first user interaction of any kind.
 */
package com.bradavo.yaapmoney.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bradavo.yaapmoney.R;

public class CoachMarkMain extends AbstractActivity {

	private static final String EXTRA_LAYOUT_ID = "extra.layout_id";

	public static Intent getCallingIntent(Context context, int layoutId) {
		Intent intent = new Intent(context, CoachMarkMain.class);
		intent.putExtra(EXTRA_LAYOUT_ID, layoutId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This relies on the theme providing an action bar; getActionBar returns null otherwise.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

		// A missing extra gives 0, which is not a valid layout, so callers must build the intent
		// with getCallingIntent.
		int layoutId = getIntent().getIntExtra(EXTRA_LAYOUT_ID, 0);
		setContentView(layoutId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.coach_mark, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.okAction:
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onUserInteraction() {
		// Android calls this before any touch or key is dispatched, so the first tap anywhere
		// closes the screen; super is not called.
		if(checkSingletonStatus()){
			finish();
		}
	}
}
