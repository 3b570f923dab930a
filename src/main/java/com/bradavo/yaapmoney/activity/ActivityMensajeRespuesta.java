/*
 * Collects a short text message and returns it to the caller under RET_MENSAJE with RESULT_OK. The
 * optional EXTRA_SCREEN_NAME triggers an analytics screen event, and EXTRA_OPTIONAL set to false
 * makes both the OK button and back refuse an empty message with a popup. A live counter shows how
 * many characters remain of the limit read from resources.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

/**
 * Extiende de AbstractActivity
 *
 */
public class ActivityMensajeRespuesta extends AbstractActivity {

    public static final String EXTRA_SCREEN_NAME = "EXTRA_SCREEN_NAME";
    public static final String EXTRA_OPTIONAL = "EXTRA_OPTIONAL";
    public static final String RET_MENSAJE = "RET_MENSAJE";

    protected String myScreenName;

    private TextView myTextViewCaracteresRestabtes;
    /**
     * This is filled from R.integer.mensajes_max_caracteres in onCreate, and nothing in this class
     * caps the text length, so the counter can go negative.
     */
    int myMaxCharacters = 0;
    private EditText myEditText = null;
    /**
     * Stays true when EXTRA_OPTIONAL is absent, so the message is optional by default.
     */
    protected boolean myOptional = true;

    /*
     * onCreate del Ciclo de vida del activity
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mensaje_respuesta);

        if (getIntent().hasExtra(EXTRA_SCREEN_NAME)) {
            myScreenName = getIntent().getStringExtra(EXTRA_SCREEN_NAME);
            MoneyUtils.getInstance().pushEventOpenScreen(myScreenName);
        }

        myMaxCharacters = getResources().getInteger(R.integer.mensajes_max_caracteres);

        myEditText = (EditText) this.findViewById(R.id.editTextMensaje);
        myTextViewCaracteresRestabtes = (TextView) this.findViewById(R.id.textViewCaracteresRestantes);
        myEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For a limit of 200 and 15 typed characters this shows 185. The label is only
                // updated once the text changes.
                int restantes = myMaxCharacters - s.toString().length();
                myTextViewCaracteresRestabtes.setText("" + restantes);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final Button buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        if (getIntent().hasExtra(EXTRA_OPTIONAL)) {
            myOptional = getIntent().getBooleanExtra(EXTRA_OPTIONAL, true);
        }

        if (!myOptional) {
            // Only the hint marks the message as required; the check itself happens in onOk and
            // onBackPressed.
            myEditText.setHint(R.string.mensaje_inducido);
        }
    }

    /**
     * Devuelve el mensaje escrito si es opcional o no está vacío
     */
    protected void onOk() {
        // The text is always returned when the message is optional, even if it is empty. Otherwise
        // filledString must accept it first.
        if (myOptional || MoneyUtils.filledString(myEditText.getText().toString())) {
            Intent retorno = new Intent();
            retorno.putExtra(RET_MENSAJE, myEditText.getText().toString());

            setResult(RESULT_OK, retorno);
            finish();
        } else {
            MoneyUtils.getInstance().showPopup(getString(R.string.mensaje_inducido_vacio), this);
        }
    }


    public void onBackPressed() {
        if (myOptional || MoneyUtils.filledString(myEditText.getText().toString())) {
            // Back returns RESULT_OK with no data intent, so the caller gets no RET_MENSAJE even
            // when text was typed.
            setResult(RESULT_OK);
            super.onBackPressed();
        } else {
            MoneyUtils.getInstance().showPopup(getString(R.string.mensaje_inducido_vacio), this);
        }
    }
}
