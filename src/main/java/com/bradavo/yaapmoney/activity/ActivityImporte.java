/*
 * Lets the user type a positive amount for a send or request operation and returns it to the
 * calling screen. onCreate does its work only when checkSingletonStatus passes: it logs the screen
 * opening, shows the current balance and wires the accept button to insertarImporte. That method
 * checks the typed text. It either finishes with RESULT_OK and the amount under EXTRA_QUANTITY, or
 * shows the same invalid-amount popup for every kind of bad input.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class ActivityImporte extends AbstractActivity {

    /**
     * Intent extra key under which insertarImporte stores the accepted amount as a double.
     */
    public static final String EXTRA_QUANTITY = "EXTRA_QUANTITY";

    protected EditText myEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSingletonStatus()) {
            // The send name is the default, and only the two request operations replace it, so any
            // other operation is also logged as the send screen.
            String screenName = "Send-amountSelection";
            if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.ENVIO) {
                screenName = "Send-amountSelection";
            } else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_N ||
                    MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1) {
                screenName = "Request-amountSelection";
            }

            MoneyUtils.getInstance().pushEventOpenScreen(screenName);

            setContentView(R.layout.importe);

            this.overridePendingTransition(R.anim.nextin, R.anim.nextout);

            myEditText = (EditText) findViewById(R.id.editTextImporte);

            TextView saldo = (TextView) findViewById(R.id.textViewSaldo);

            // The balance comes from the user info held by the MoneyUtils singleton and is shown
            // already formatted.
            saldo.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getUserInfo().getBalance()));

            Button aceptar = (Button) findViewById(R.id.buttonAceptar);
            aceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertarImporte();
                }
            });
        }
    }

    public void insertarImporte() {

        // Input made only of whitespace counts as empty and goes straight to the popup in the
        // outer else.
        if (myEditText.getText().toString().trim().length() > 0) {

            try {
                // Double.parseDouble accepts forms such as "12.5" or "1e3" (1000.0). Text like
                // "abc" throws and lands in the catch, which shows the popup but leaves the text
                // in the field.
                double importe = Double.parseDouble(myEditText.getText().toString().trim());

                // Zero, negative values and NaN fail this test, so "0" or "-3" both clear the
                // field and show the popup.
                if (importe > 0) {
                    Intent i = new Intent();

                    // Unlike onCreate this starts as null, so no click event is pushed when the
                    // operation is neither a send nor a request.
                    String screenName = null;
                    if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.ENVIO) {
                        screenName = "Send-amountSelection";
                    } else if (MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_N ||
                            MoneyUtils.getInstance().getCurrentOperation() == MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1) {
                        screenName = "Request-amountSelection";
                    }

                    if (screenName != null) {
                        MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.buttonClick,
                                MoneyUtils.TAG_MANAGER_KEYS.screenName.name(), screenName,
                                MoneyUtils.TAG_MANAGER_KEYS.amount.name(), "" + importe);
                    }

                    // The amount travels as a double, so "12.5" reaches the caller as 12.5.
                    // setResult must run before super.onBackPressed finishes the activity, or the
                    // result would not be delivered.
                    i.putExtra(EXTRA_QUANTITY, importe);
                    setResult(RESULT_OK, i);
                    // Plays the reverse of the transition set in onCreate as the screen closes.
                    this.overridePendingTransition(R.anim.previn, R.anim.prevout);
                    super.onBackPressed();
                } else {
                    myEditText.setText("");
                    MoneyUtils.getInstance().showPopup(getResources().getString(R.string.activity_importe_invalido_cero), this);
                }
            } catch (Exception ex) {
                LogMgr.getInstance().error("Error converting to double ", ex);
                MoneyUtils.getInstance().showPopup(getResources().getString(R.string.activity_importe_invalido_cero), this);
            }

        } else {
            MoneyUtils.getInstance().showPopup(getResources().getString(R.string.activity_importe_invalido_cero), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!checkSingletonStatus()) {

        }
    }
}
