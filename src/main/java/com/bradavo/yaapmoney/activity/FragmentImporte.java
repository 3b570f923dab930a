/*
 * Lets the user type an amount and returns it to the caller as a `double` under `EXTRA_QUANTITY`
 * with `RESULT_OK`. Going back without confirming returns `RESULT_CANCELED`.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.R;

public class FragmentImporte extends AbstractFragment {

	public final static String EXTRA_QUANTITY = "EXTRA_QUANTITY";

	protected EditText myEditText;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkSingletonStatus()) {
			setHasOptionsMenu(true);
			clearFragmentIntent();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.importe, container, false);
	}

	/**
	 * Sets the cancelled result before leaving, so that back never returns a stale amount.
	 */
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED, null);
		super.onBackPressed();
	}

	public void onResume() {
		super.onResume();
		if (!checkSingletonStatus()) {
		}
	}

	/**
	 * Hides the `campana` and `badge` menu items on this screen.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.myEditText = (EditText) getActivity().findViewById(R.id.editTextImporte);
		Button b = (Button) getActivity().findViewById(R.id.buttonAceptar);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Blank input and unparsable input both show the same invalid-amount toast and
				// keep the screen open.
				if (myEditText.getText().toString().trim().length() == 0) {
					Toast.makeText(getActivity(), R.string.activity_importe_invalido, Toast.LENGTH_LONG).show();
				} else {
					try {
						// `parseDouble` accepts input like "12.5" but throws on "12,5", which is
						// caught below.
						double cantidad = Double.parseDouble(myEditText.getText().toString().trim());
						Intent intent = new Intent();
						intent.putExtra(EXTRA_QUANTITY, cantidad);
						setResult(Activity.RESULT_OK, intent);
						// Calls the parent's `onBackPressed()` directly, because this class's
						// override would replace the `RESULT_OK` result with `RESULT_CANCELED`.
						FragmentImporte.super.onBackPressed();
					} catch (Exception ex) {
						LogMgr.getInstance().error("Error converting to double ", ex);
						Toast.makeText(getActivity(), R.string.activity_importe_invalido, Toast.LENGTH_LONG).show();
					}
				}

			}
		});
	}

}
