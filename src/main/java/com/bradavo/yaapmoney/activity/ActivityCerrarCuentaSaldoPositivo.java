/*
 * Shown when closing an account that still holds money: its single button stores CASH_OUT as the
 * shared current operation in the MoneyUtils singleton and opens ActivityCashout. Whatever result
 * comes back, this screen closes itself, so the user never returns here once the cash-out flow
 * ends.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class ActivityCerrarCuentaSaldoPositivo extends AbstractActivity {

	protected static final int RESULT_CASHOUT = 0;

	@Override
	protected void onResume() {
		super.onResume();
		if (!checkSingletonStatus())
			return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus())
			return;

		setContentView(R.layout.cancelar_cuenta_saldo_positivo);

		// Elementos
		((Button) findViewById(R.id.buttonRetirar))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onRetirar();
					}
				});

		MoneyUtils.getInstance().pushEventOpenScreen(
				"Profile-CancelAccountCashOut");
		overridePendingTransition(R.anim.nextin, R.anim.nextout);
	}

	/**
	 * The operation is set before launching because the confirmation screen later reads
	 * getCurrentOperation() to pick its cash-out branch.
	 */
	protected void onRetirar() {
		MoneyUtils.getInstance().setCurrentOperation(
				MoneyUtils.CURRENT_OPERATION.CASH_OUT);
		startActivityForResult(
				new Intent(this, ActivityCashout.class), RESULT_CASHOUT);
	}

	@Override
	public void onBackPressed() {
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onBackPressed();
	}
	
	/**
	 * Request and result codes are ignored, so any return from the cash-out flow ends this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		finish();
	}
}
