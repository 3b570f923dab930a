/*
 * Shows the result of a finished cash-in or cash-out, reading the amount and operation type from
 * the MoneyUtils singleton and an optional IBAN from the intent. For a cash-in the account line is
 * hidden; for a cash-out a masked account and a notice are shown. After displaying, it resets the
 * shared operation to VOID and clears the operation's person list. It also asks MoneyUtils to
 * refresh the user info.
 */
package com.bradavo.yaapmoney.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class ActivityCashinCashoutOk extends AbstractActivity {

	String myIban;
	String myScreenName;

	TextView myTextViewHas;

	TextView myTextViewQuantity;

	TextView myTextViewA;
	TextView myTextViewCuenta;

	@Override
	protected void onResume() {
		super.onResume();
		if(!checkSingletonStatus())
			return;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!checkSingletonStatus())
			return;

		setContentView(R.layout.cashin_cashout_ok);

		// Without the extra, a fixed mask is used instead of a real IBAN.
		if (getIntent().hasExtra("EXTRA_IBAN"))
			myIban = getIntent().getStringExtra("EXTRA_IBAN");
		else
			myIban = "******";

		MoneyUtils.getInstance().sendGetUserInfo();

		// Inicializamos transicion de Activities.
		overridePendingTransition(R.anim.nextin, R.anim.nextout);

		// Inicializamos vistas.
		myTextViewHas = (TextView)findViewById(R.id.textViewHas);
		myTextViewQuantity = (TextView)findViewById(R.id.textViewCantidad);
		myTextViewA = (TextView)findViewById(R.id.textViewA);
		myTextViewCuenta = (TextView)findViewById(R.id.textViewCuenta);

		Button ok = (Button) findViewById(R.id.buttonOk);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityCashinCashoutOk.this.onBackPressed();
			}
		});

		// The operation type must be read here and on the notice line below, before it is reset to
		// VOID at the end of onCreate.
		if(MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.CASH_IN)	{
			myScreenName = "CashIn-confirmation";
			myTextViewHas.setText(R.string.activity_cashin_cashout_ok_cashin_has);
			myTextViewA.setVisibility(View.GONE);
			myTextViewCuenta.setVisibility(View.GONE);
		} else {
			myScreenName = "CashOut-confirmation";
			String iban = myIban;
			myTextViewHas.setText(R.string.activity_cashin_cashout_ok_cashout_has);
			// Shows only the last four characters. With the default "******", substring(2) gives
			// "****", so the text becomes ten asterisks followed by four more.
			if(iban!=null && iban.length() > 5)
				myTextViewCuenta.setText("**********" + iban.substring(iban.length()-4));
		}

		((TextView)findViewById(R.id.textViewAviso)).setVisibility((MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.CASH_OUT) ? View.VISIBLE : View.GONE);


		MoneyUtils.getInstance().pushEventOpenScreen(myScreenName);
		// The amount is read before the shared operation state is cleared below.
		myTextViewQuantity.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getCurrentQuantity()));
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
		MoneyUtils.getInstance().getListPersonsOperation().clear();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onBackPressed();
	}

}
