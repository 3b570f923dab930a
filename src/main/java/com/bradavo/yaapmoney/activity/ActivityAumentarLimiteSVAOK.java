/*
 * Confirmation screen shown after the limit update succeeds: it logs the screen, shows the
 * limit-increased text and finishes when the button is pressed, which hands control back to
 * ActivityAumentarLimiteSVA's onActivityResult.
 */
package com.bradavo.yaapmoney.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.widgets.TextViewEx;

public class ActivityAumentarLimiteSVAOK extends AbstractActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (checkSingletonStatus()) {
			// lo controlamos aqui para que de esta manera se controle si cae 
			MoneyUtils.getInstance().pushEventOpenScreen("IncreaseSVALimit-result");

			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			setContentView(R.layout.aumento_limite_sva_ok);
			
			TextViewEx textViewHas = (TextViewEx) findViewById(R.id.textViewHas);
			textViewHas.setText(getString(R.string.fragment_configuracion_limite_aumentado), true);
			
			Button buttonOk = (Button) findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					overridePendingTransition(R.anim.previn, R.anim.prevout);
					finish();
				}
			});
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// Redirects to the splash if the singleton died while paused; the inherited onResume also
		// finishes the screen when the close sign is set.
		if (!checkSingletonStatus()) {
			// ya nos han cerrado el singleton -> bye bye
		}		
	}
}
