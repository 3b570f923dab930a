package com.bradavo.yaapmoney.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradavo.yaapmoney.R;

/**
 * The terms and conditions. Accept is enabled once they are read to the end and returns RESULT_OK;
 * Decline and Back return RESULT_CANCELED.
 */
public class ActivityTerms extends AbstractActivity implements WebviewFragment.EndOfFileListener {

	private Button myButtonAceptar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) {
			return;
		}
		setContentView(R.layout.activity_terms);

		myButtonAceptar = (Button) findViewById(R.id.terms_accept);
		myButtonAceptar.setEnabled(false);
		myButtonAceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.terms_decline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.terms_container, WebviewFragment.newInstance(R.raw.terms)).commit();
		}
	}

	@Override
	public void OnEndofFileReached() {
		myButtonAceptar.setEnabled(true);
	}
}
