/*
 * Closes the user's account after the entered password matches the one held by MoneyUtils.
 * onCerrarCuenta sends cancelUser with myHandler, and a successful reply logs the event, returns
 * RESULT_OK and finishes. A text view toggles the password field between hidden and visible input,
 * and any child activity result simply closes this screen as well.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class ActivityCerrarCuentaSaldoCero  extends AbstractActivity
{
  /**
   * Request id passed to cancelUser.
   */
  protected static final int PETICION_CANCEL= 0;
  
  protected EditText myEditTextContrasenia;
  protected TextView myTextViewMostrar;

  private Handler myHandler= new Handler()
  {
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityCerrarCuentaSaldoCero.this);
      // Success needs what 1000, or 1001 with a valid response, and then arg1 0; a success code
      // with a non-zero arg1 does nothing here beyond the generic processing.
      if (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))
      {
        if (msg.arg1 == 0)
        {
          MoneyUtils.getInstance().pushEventServerResponse("CancelAccount", "CancelAccount", true, msg);
          
          
          setResult(RESULT_OK);
          finish();
        }
      }
      else {
        if (msg.what == 1001) {
          MoneyUtils.getInstance().pushEventServerResponse("CancelAccount", "CancelAccount", false, msg);
          MoneyUtils.getInstance().getCommMgr().showToastError(ActivityCerrarCuentaSaldoCero.this, msg.obj);
        }
        else {
          
          MoneyUtils.getInstance().showErrorComm(msg, ActivityCerrarCuentaSaldoCero.this);
        }
      }
    }
  };


  /*
   * (non-Javadoc)
   * 
   * @see com.bradavo.yaapmoney.activity.AbstractActivity#onResume()
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    if (!checkSingletonStatus())
      return;

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Returning before setContentView leaves every view field null.
    if (!checkSingletonStatus()) {
      return;
    }

    MoneyUtils.getInstance().pushEventOpenScreen("CancelAccount");
    
    
    setContentView(R.layout.cancelar_cuenta_saldo_cero);
    myEditTextContrasenia= (EditText) findViewById(R.id.editTextPassword);
    ((Button) findViewById(R.id.buttonCerrarCuenta)).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onCerrarCuenta();
      }
    });

    myTextViewMostrar= (TextView) findViewById(R.id.textViewMostrar);
    myTextViewMostrar.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Only the exact plain-password type switches to visible; any other type goes to the
        // hidden branch, so the first tap on a hidden field shows it and changes the label to
        // ocultar.
        if (myEditTextContrasenia.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT))
        {
          myEditTextContrasenia.setInputType((InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT));
          myTextViewMostrar.setText(R.string.password_ocultar);
        }
        else
        {
          myEditTextContrasenia.setInputType((InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT));
          myTextViewMostrar.setText(R.string.password_mostrar);
        }
      }
    });
    overridePendingTransition(R.anim.nextin, R.anim.nextout);
    
  }

  @Override
  public void onBackPressed()
  {
    overridePendingTransition(R.anim.previn, R.anim.prevout);
    super.onBackPressed();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    overridePendingTransition(R.anim.previn, R.anim.prevout);
    // Finishes whatever the request code or result was.
    finish();
  }

  protected void onCerrarCuenta()
  {
    
    // Compares the raw text without trimming, so a trailing space fails; a mismatch only shows a
    // toast and sends no request.
    if (myEditTextContrasenia.getText().toString().equals(MoneyUtils.getInstance().getMe().getPassword()))
    {
      MoneyUtils.getInstance().getCommMgr().cancelUser(myHandler, PETICION_CANCEL, this, null);
    }
    else
    {
      Toast.makeText(this, getString(R.string.contrasenia_incorrecta), Toast.LENGTH_LONG).show();
    }
  }
}
