/*
 * Shows the user's balance and offers cash-in and cash-out. On create it shows the balance coach
 * marks once, tracked by a flag in the default shared preferences. onCreateView binds the views.
 * onActivityCreated sets the balance text from MoneyUtils, and onResume sets it again so the text
 * is refreshed whenever the fragment comes back. Each button records the current operation in
 * MoneyUtils before it starts its activity for a result.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.utils.BackgroundHelper;

public class FragmentSaldo extends AbstractFragment {

	
	@InjectView(R.id.textViewSaldo) TextView myTextViewSaldo;

	@InjectView(R.id.buttonRetirar)
	View buttonRetirar;
	@InjectView(R.id.buttonRecargar)
	View buttonRecargar;

	/**
	 * Request codes passed to startActivityForResult: 0 is used for cash-in and 1 for cash-out.
	 */
	protected final static int RESULT_CASHIN = 0;
	protected final static int RESULT_CASHOUT = 1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (checkSingletonStatus()) {
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The flag defaults to false, so the coach marks open on the first create that passes
			// the singleton check. The flag is then saved as true with apply, which writes
			// asynchronously.
			boolean showed = sharedPreference.getBoolean("COACH_MARK_SALDO", false);
			if (!showed) {
				MoneyUtils.getInstance().pushEventOpenScreen("MyBalance-Coachmark");
				this.startActivity(CoachMarkMain.getCallingIntent(getActivity(), R.layout.saldo_coach_marks));
				sharedPreference.edit().putBoolean("COACH_MARK_SALDO", true).apply();
			}
			clearFragmentIntent();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkSingletonStatus()) {
			// Runs on every resume, including the return from the cash-in or cash-out activity, so
			// a changed balance is shown again.
			myTextViewSaldo.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getUserInfo().getBalance()));

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.saldo, container, false);
		// Must run before the background calls below, because they use the injected buttons.
		ButterKnife.inject(this, rootView);
		BackgroundHelper bh = new BackgroundHelper(getResources());
		BackgroundHelper.setBackground(buttonRetirar, bh.getBigSelector());
		BackgroundHelper.setBackground(buttonRecargar, bh.getBigSelector());
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the campana and badge items; both must exist in the menu, or findItem returns
		// null.
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MoneyUtils.getInstance().pushEventOpenScreen("MyBalance-home");

		myTextViewSaldo.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getUserInfo().getBalance()));
	}

	@OnClick(R.id.buttonRetirar)
	protected void onRetirar() {
		// The operation type is stored before launching, so it is already set when ActivityCashout
		// starts.
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.CASH_OUT);
		Intent i = new Intent(getActivity(), ActivityCashout.class);
		startActivityForResult(i, RESULT_CASHOUT);
	}
	
	@OnClick(R.id.buttonRecargar)
	protected void onRecargar() {
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.CASH_IN);
		Intent i = new Intent(getActivity(), ActivityCashin.class);
		startActivityForResult(i, RESULT_CASHIN);
	}
}
