/*
 * Static explanation screen: the subtitle is filled through TextViewEx from a string resource, and
 * the accept button reports RESULT_OK and then leaves through the normal back path.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.widgets.TextViewEx;

public class ActivityComoLoHacemos extends AbstractActivity {

	TextViewEx myTextViewEx = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus())
			return;

		setContentView(R.layout.como_lo_hacemos);

		myTextViewEx = (TextViewEx)findViewById(R.id.textViewSubtitle);
		myTextViewEx.setText(getString(R.string.activity_como_lo_hacemos_subtitle), true);
		
		((Button) findViewById(R.id.buttonAceptar))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The result is set before onBackPressed, so the caller gets RESULT_OK
						// instead of the default RESULT_CANCELED that a plain back press returns.
						setResult(Activity.RESULT_OK);
						onBackPressed();
					}
				});
	}
	
	protected boolean myShowCancel = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (!checkSingletonStatus())
			return;
	}

}
