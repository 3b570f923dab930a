/*
 * Collects a cash-out amount, an account number typed into six fields and a holder name, then asks
 * the server for the fee before opening the confirmation screen. The fixed buttons store 5, 10 or
 * 15 as the current quantity in the MoneyUtils singleton; the fourth button and the withdraw-all
 * checkbox instead show a filler button holding a custom amount or the whole balance. onOk checks
 * the amount, field lengths, account number and balance, then calls cashoutFee with myHandler. On
 * success, myHandler saves the fee response and starts the confirmation activity, and a confirmed
 * result returns through onActivityResult and closes this screen.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.utils.BackgroundHelper;
import com.bradavo.yaapmoney.widgets.SeekButton;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

public class ActivityCashout extends AbstractActivity
{
  /**
   * Only PETICION_CASHOUT_FEE is passed to a request, as the id given to cashoutFee in onOk.
   */
  private static final int PETICION_CASHOUT_FEE= 0;
  private static final int PETICION_CASHOUT_DO= 1;
  private static final int PETICION_GET_USER_INFO= 2;
  public static final String EXTRA_IBAN = "EXTRA_IBAN";
  public static final String EXTRA_NAME = "EXTRA_NAME";
  public static final String EXTRA_QUANTITY = "EXTRA_QUANTITY";
  
  /**
   * QUANTITY and CONFIRMACION are the request codes given to startActivityForResult and matched
   * again in onActivityResult.
   */
  private static final int ACTIVITY_RESULT_QUANTITY= 1;
  private static final int ACTIVITY_RESULT_CONFIRMACION= 2;
  private static final int ACTIVITY_RESULT_OPERACION_OK= 3;
  private static final int ACTIVITY_RESULT_AGREGAR_TARJETA= 4;
  
  
  /**
   * Holds only the three fixed-amount buttons, so loops over it never touch the fourth button or
   * the filler.
   */
  private RadioButton[] myListButtonMoney= new RadioButton[3];
  private RadioButton myButtonMoney1, myButtonMoney2, myButtonMoney3, myButtonMoney4Relleno;
  private ImageButton myButtonMoney4;
  /**
   * Set by ButterKnife.inject near the end of onCreate and null before that call.
   */
  @InjectView(R.id.cbRetirarTodo) CheckBox myCbRetirarTodoImporte;
  private TextView myTextViewSaldo;
  /**
   * Fee reply from the server, also handed to MoneyUtils.setResponse so the confirmation screen
   * can read it.
   */
  private Response myResponseFee;

  private Handler myHandler= new Handler()
  {
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      // Generic processing runs first for every message, whatever its outcome.
      MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityCashout.this);
      // Proceeds only when arg1 is 0 and what is 1000, or what is 1001 and isValidResponse passes;
      // for example arg1 1 with what 1000 falls to showErrorComm.
      if (msg.arg1== 0 && (msg.what== 1000 || (msg.what== 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))))
      {
        MoneyUtils.getInstance().pushEventServerResponse("CashOut", "SlideCashOut", true, msg);
        
        ActivityCashout.this.myResponseFee= (Response) msg.obj;

        // IBAN and holder name travel as extras, while the fee response goes through the
        // singleton.
        Intent i= new Intent(ActivityCashout.this, ActivityConfirmacionChashinout.class);
        i.putExtra(EXTRA_IBAN, getIban());
        i.putExtra(EXTRA_NAME, myEditTextName.getText().toString());
        MoneyUtils.getInstance().setResponse(myResponseFee);
        ActivityCashout.this.startActivityForResult(i, ACTIVITY_RESULT_CONFIRMACION);
      }
      else
      {
        if (msg.what == 1001)
        {
          MoneyUtils.getInstance().pushEventServerResponse("CashOut", "SlideCashOut", false, msg);
          MoneyUtils.getInstance().getCommMgr().showToastError(ActivityCashout.this, msg.obj);
        }
        else {
          MoneyUtils.getInstance().showErrorComm(msg, ActivityCashout.this);
        }
      }
    }
  };

  /**
   * Moves focus to the next field as soon as the trimmed text reaches exactly mySize characters,
   * e.g. typing the fourth digit into a size-4 field; setText calls in onCreate fire it too.
   */
  private class MyTextWatcher implements TextWatcher
  {
    protected EditText myNextField;
    protected int mySize;

    public MyTextWatcher(EditText aNextField, int aSize) {
      myNextField= aNextField;
      mySize= aSize;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (s.toString().trim().length() == mySize) {
        myNextField.requestFocus();
      }
    }

    public void afterTextChanged(Editable s) {
    }
  }

  private EditText myEditTextAccount1, myEditTextAccount2, myEditTextAccount3, myEditTextAccount4, myEditTextAccount5, myEditTextAccount6, myEditTextName;
                
  /**
   * Comprueba que los campos de la cuenta sean correctos
   */
  protected boolean validate()
  {
    // Field 1 is never checked; fields 2 to 6 must be filled and exactly 2, 4, 4, 2 and 10
    // characters long after trimming.
    boolean retorno= false;
    if (MoneyUtils.filledString(myEditTextAccount2.getText().toString().trim()) && myEditTextAccount2.getText().toString().trim().length() == 2
        && MoneyUtils.filledString(myEditTextAccount3.getText().toString().trim()) && myEditTextAccount3.getText().toString().trim().length() == 4
        && MoneyUtils.filledString(myEditTextAccount4.getText().toString().trim()) && myEditTextAccount4.getText().toString().trim().length() == 4
        && MoneyUtils.filledString(myEditTextAccount5.getText().toString().trim()) && myEditTextAccount5.getText().toString().trim().length() == 2
        && MoneyUtils.filledString(myEditTextAccount6.getText().toString().trim()) && myEditTextAccount6.getText().toString().trim().length() == 10
        )
    {
      retorno= true;
    }
    return retorno;
  }

  /**
   * Devuelve el iban completo
   */
  protected String getIban()
  {
    // Includes field 1, whose text this class never sets, ahead of the 22 characters from fields 2
    // to 6.
    return myEditTextAccount1.getText().toString().trim() + myEditTextAccount2.getText().toString().trim() + myEditTextAccount3.getText().toString().trim() + myEditTextAccount4.getText().toString().trim() + myEditTextAccount5.getText().toString().trim() + myEditTextAccount6.getText().toString().trim();
  }

  protected String getCuentaSinIBAN()
  {
    // Leaves out fields 1 and 2, giving 20 characters (4+4+2+10) when validate passes.
    return myEditTextAccount3.getText().toString().trim()+myEditTextAccount4.getText().toString().trim()+myEditTextAccount5.getText().toString().trim()+myEditTextAccount6.getText().toString().trim();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Nothing else happens on resume beyond the singleton check.
    if (!checkSingletonStatus())
      return;

  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Returning here skips setContentView, so no view fields get bound.
    if (!checkSingletonStatus()) {
      return;
    }
    

    MoneyUtils.getInstance().pushEventOpenScreen("CashOut");
    
    setContentView(R.layout.cashout);
    overridePendingTransition(R.anim.nextin, R.anim.nextout);

    myEditTextAccount1= (EditText) findViewById(R.id.editTextAccount1);
    myEditTextAccount2= (EditText) findViewById(R.id.editTextAccount2);
    myEditTextAccount3= (EditText) findViewById(R.id.editTextAccount3);
    myEditTextAccount4= (EditText) findViewById(R.id.editTextAccount4);
    myEditTextAccount5= (EditText) findViewById(R.id.editTextAccount5);
    myEditTextAccount6= (EditText) findViewById(R.id.editTextAccount6);

    // Each watcher targets the following field with the current field's length; field 6 is last
    // and has none.
    myEditTextAccount2.addTextChangedListener(new MyTextWatcher(myEditTextAccount3, 2));
    myEditTextAccount3.addTextChangedListener(new MyTextWatcher(myEditTextAccount4, 4));
    myEditTextAccount4.addTextChangedListener(new MyTextWatcher(myEditTextAccount5, 4));
    myEditTextAccount5.addTextChangedListener(new MyTextWatcher(myEditTextAccount6, 2));

    myEditTextName= (EditText) findViewById(R.id.editTextTitular);

    myButtonMoney1= (RadioButton) findViewById(R.id.buttonMoney1);
    myButtonMoney2= (RadioButton) findViewById(R.id.buttonMoney2);
    myButtonMoney3= (RadioButton) findViewById(R.id.buttonMoney3);
    myButtonMoney4= (ImageButton) findViewById(R.id.buttonMoney4);
    myButtonMoney4Relleno = (RadioButton) findViewById(R.id.buttonMoney4relleno);
    // The filler stays hidden until a custom amount or the whole balance is chosen.
    myButtonMoney4Relleno.setVisibility(View.GONE);
    
    myTextViewSaldo= (TextView) findViewById(R.id.textViewSaldo);
    myTextViewSaldo.setText(MoneyUtils.formatDecimalAsString(MoneyUtils.getInstance().getUserInfo().getBalance()));

    
    

    myListButtonMoney[0]= myButtonMoney1;
    myListButtonMoney[1]= myButtonMoney2;
    myListButtonMoney[2]= myButtonMoney3;

    // All five buttons share the same small selector background.
    BackgroundHelper backgroundHelper= new BackgroundHelper(getResources());
    BackgroundHelper.setBackground(myButtonMoney1, backgroundHelper.getSmallSelector());
    BackgroundHelper.setBackground(myButtonMoney2, backgroundHelper.getSmallSelector());
    BackgroundHelper.setBackground(myButtonMoney3, backgroundHelper.getSmallSelector());
    BackgroundHelper.setBackground(myButtonMoney4, backgroundHelper.getSmallSelector());
    BackgroundHelper.setBackground(myButtonMoney4Relleno, backgroundHelper.getSmallSelector());
    
    
    //Activar botones
    activarBotones();

    Shimmer shimmer= new Shimmer();
    shimmer.setDuration(3000);
    shimmer.setStartDelay(0);
    shimmer.setDirection(Shimmer.ANIMATION_DIRECTION_RTL);
    shimmer.start((ShimmerTextView) findViewById(R.id.shimmerText));

    //Inicializar pantalla con el último iban, si existe
    if (MoneyUtils.filledString(MoneyUtils.getInstance().getUserInfo().getLastIban()) && !MoneyUtils.getInstance().getUserInfo().getLastIban().equalsIgnoreCase("null") && MoneyUtils.getInstance().getUserInfo().getLastIban().trim().length() == 24)
    {
      // Only a last IBAN that is filled, not the text "null" and exactly 24 characters is used;
      // characters 2-4, 4-8, 8-12, 12-14 and 14-24 fill fields 2 to 6, and the first two are
      // skipped.
      String iban= MoneyUtils.getInstance().getUserInfo().getLastIban().trim();
      myEditTextAccount2.setText(iban.substring(2, 4));
      myEditTextAccount3.setText(iban.substring(4, 8));
      myEditTextAccount4.setText(iban.substring(8, 12));
      myEditTextAccount5.setText(iban.substring(12, 14));
      myEditTextAccount6.setText(iban.substring(14, 24));
  }
    // A null first name stops middle and last names being added and leaves the field empty; "Ana",
    // empty middle, "Ruiz" gives "Ana Ruiz".
    String name= MoneyUtils.getInstance().getMe().getName();
    if (name != null && MoneyUtils.filledString(MoneyUtils.getInstance().getMe().getMiddleName())) {
      name+= " " + MoneyUtils.getInstance().getMe().getMiddleName();
    }
    if (name != null && MoneyUtils.filledString(MoneyUtils.getInstance().getMe().getLastName())) {
      name+= " " + MoneyUtils.getInstance().getMe().getLastName();
    }
    if (MoneyUtils.filledString(name)) {
      myEditTextName.setText(name);
    }

    //Si retorno la informacion para la cuenta bancaria, la añado.
    if (MoneyUtils.getInstance().getUserInfo().getBankAccount() != null)
    {
      // Runs after the code above, so a stored owner or IBAN code replaces the name and fields set
      // there; substring(14, 24) needs the code to be at least 24 characters long.
      Response.UserInfo.BankAccount ba= MoneyUtils.getInstance().getUserInfo().getBankAccount();

      if (MoneyUtils.filledString(ba.getAccOwner())) {
        myEditTextName.setText(ba.getAccOwner());
      }
      if (MoneyUtils.filledString(ba.getIbanCode()))
      {
        String iban= ba.getIbanCode();
        myEditTextAccount2.setText(iban.substring(2, 4));
        myEditTextAccount3.setText(iban.substring(4, 8));
        myEditTextAccount4.setText(iban.substring(8, 12));
        myEditTextAccount5.setText(iban.substring(12, 14));
        myEditTextAccount6.setText(iban.substring(14, 24));
      }
    }
    // Each click passes its position; the fourth button and the filler both pass 3, which opens
    // the amount screen.
    myButtonMoney1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (v.isEnabled())
          onMoneyClicked(0);
      }
    });
    myButtonMoney2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (v.isEnabled())
          onMoneyClicked(1);
      }
    });
    myButtonMoney3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (v.isEnabled())
          onMoneyClicked(2);
      }
    });
    myButtonMoney4.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (v.isEnabled())
          onMoneyClicked(3);
      }
    });
    myButtonMoney4Relleno.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v)
      {
        if (v.isEnabled())
          onMoneyClicked(3);
      }
    });
    SeekButton mySeek = ((SeekButton) findViewById(R.id.buttonOk));
    mySeek.setToRight(false);
    // A click logs the event and then runs onOk.
    findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        MoneyUtils.getInstance().pushEventButtonClick("CashOut", "InfoDate");
        onOk();
      }
    });
    
    // Must run before the EXTRA_QUANTITY block, whose calls to onMoneyClicked can reach
    // desactivarBotonesRellenar and touch the checkbox.
    ButterKnife.inject(this);

    //Si se abre la pantalla con una cantidad predefiniada, seleccionar el boton adecuado
    if(getIntent().hasExtra(EXTRA_QUANTITY)) {
      // Exact comparison picks a fixed button for 5, 10 or 15; any other amount, such as 7.5,
      // shows the filler with that value and stores it, without touching the checkbox.
      double quantity= getIntent().getDoubleExtra(EXTRA_QUANTITY,0);
      if (quantity== 5) {
        onMoneyClicked(0);
      }
      else if(quantity== 10) {
        onMoneyClicked(1);
      }
      else if(quantity== 15) {
        onMoneyClicked(2);
      }
      else
      {
        myButtonMoney4.setVisibility(View.GONE);
        myButtonMoney4Relleno.setVisibility(View.VISIBLE);
        myButtonMoney4Relleno.setChecked(true);
        MoneyUtils.getInstance().setCurrentQuantity(quantity);
        myButtonMoney4Relleno.setText(MoneyUtils.formatDoubleToStringButton(quantity)+"€");
      }
    }

    // The keyboard stays hidden even though the first account field can take focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  public void onBackPressed()
  {
    MoneyUtils.getInstance().pushEventButtonClick("CashOut", "Cancel");
    
    // Back always reports RESULT_OK with no data, including when reached through volver.
    setResult(RESULT_OK, null);
    overridePendingTransition(R.anim.previn, R.anim.prevout);
    super.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // A confirmed cash-out closes this screen too.
    if(requestCode==ACTIVITY_RESULT_CONFIRMACION && resultCode==RESULT_OK) {
      //Se ha realizado una operación de Cash Out
      volver();
    }  
    if (requestCode == ACTIVITY_RESULT_QUANTITY && resultCode == RESULT_OK)
    {
      
      // Expects a non-null result intent and falls back to 0 when the extra is missing; unchecking
      // withdraw-all first keeps the checkbox from contradicting the custom amount.
      double quantity= data.getDoubleExtra(EXTRA_QUANTITY, 0);
      myCbRetirarTodoImporte.setChecked(false);
      activarBotonRelleno(quantity);
    }
  }

  /**
   * Shared by the custom-amount result and withdraw-all, so the filler shows either a typed amount
   * or the full balance and that value becomes the current quantity.
   */
  public void activarBotonRelleno(double quantity) 
  {
    myButtonMoney4.setVisibility(View.GONE);
    myButtonMoney4Relleno.setVisibility(View.VISIBLE);
    myButtonMoney4Relleno.setChecked(true);
    myButtonMoney4Relleno.setText(MoneyUtils.formatDoubleToStringButton(quantity)+"€");
    MoneyUtils.getInstance().setCurrentQuantity(quantity);
  }

  protected void volver()
  {
    // onBackPressed then also logs the Cancel click event and sets RESULT_OK again.
    setResult(RESULT_OK);
    overridePendingTransition(R.anim.previn, R.anim.prevout);
    onBackPressed();
  }

  protected void onMoneyClicked(int aIndex)
  {
    // Clears the selected flag on all five buttons; this is separate from their checked state.
    desactivarBotones();
    
    // Checks only the button at aIndex; for index 3 all three fixed buttons end up unchecked.
    for (int i= 0; i < myListButtonMoney.length; i++)
    {
      if (i == aIndex)
        myListButtonMoney[i].setChecked(true);
      else
        myListButtonMoney[i].setChecked(false);
    }
    // For index 3 the quantity is set only when ActivityImporte returns RESULT_OK; if it is
    // cancelled, the earlier quantity stays in the singleton.
    if (aIndex == 3)
    {
      Intent i= new Intent(this, ActivityImporte.class);
      startActivityForResult(i, ACTIVITY_RESULT_QUANTITY);
    }
    else
    {
      // Choosing a fixed amount hides the filler and clears withdraw-all, so only one amount
      // source is active.
      desactivarBotonesRellenar();
    }
    
    //Guardar la cantidad para ser recuperada más tarde
    if(aIndex == 0) {
      MoneyUtils.getInstance().setCurrentQuantity(5);
    }
    else if(aIndex == 1) {
      MoneyUtils.getInstance().setCurrentQuantity(10);
    }
    else if(aIndex == 2) {
      MoneyUtils.getInstance().setCurrentQuantity(15);
    }
  }

  public void desactivarBotones()
  {
    // Only the selected flag changes here; activarBotones sets the same five flags back to true.
    myButtonMoney1.setSelected(false);
    myButtonMoney2.setSelected(false);
    myButtonMoney3.setSelected(false);
    myButtonMoney4.setSelected(false);
    myButtonMoney4Relleno.setSelected(false);
  }

  public void activarBotones()
  {
    myButtonMoney1.setSelected(true);
    myButtonMoney2.setSelected(true);
    myButtonMoney3.setSelected(true);
    myButtonMoney4.setSelected(true);
    myButtonMoney4Relleno.setSelected(true);
  }
  
  
  public void desactivarBotonesRellenar() 
  {
    // Restores the image button in place of the filler and clears both the filler and
    // withdraw-all.
    myCbRetirarTodoImporte.setChecked(false);
    myButtonMoney4Relleno.setChecked(false);
    myButtonMoney4Relleno.setVisibility(View.GONE);
    myButtonMoney4.setVisibility(View.VISIBLE);
  }

  /**
   * Comprueba que la cantidad cargada es mayor a 0 y que el iban introducido tiene un formato valido y hace una llamada para obtener la comisión; si todo va OK, muestra la actividad de confirmación 
   */
  protected void onOk()
  {
    // The checks run in order: positive amount, field lengths and a filled name (otherwise a
    // fill-all toast), then the account number, then the balance; for example, a balance of 12
    // with a quantity of 15 shows the insufficient-balance popup and sends no request.
    if (MoneyUtils.getInstance().getCurrentQuantity() > 0 && validate() && MoneyUtils.filledString(myEditTextName.getText().toString()))
    {
      if(MoneyUtils.validarCuentaBancariaSinIBAN(getCuentaSinIBAN())){
      if(MoneyUtils.getInstance().getCurrentQuantity()<=MoneyUtils.getInstance().getUserInfo().getBalance()) {
          //Comprobar ibaN introducido, para ello pedimos los intereses

          MoneyUtils.getInstance().getCommMgr().cashoutFee(getIban(), MoneyUtils.getInstance().getCurrentQuantity(), myHandler, PETICION_CASHOUT_FEE, this, null);
        }
      else {
        MoneyUtils.getInstance().showPopup(getString(R.string.activity_cashout_saldo_insuficiente), this);
      }
    }
    else {
      MoneyUtils.getInstance().showPopup(getString(R.string.activity_cashout_cuenta_incorrecta), this);
    }
    }
    else {
      Toast.makeText(this, getString(R.string.activity_register_check_fill_all), Toast.LENGTH_LONG).show();
    }
  }
  
  @OnClick(R.id.cbRetirarTodo)
  public void onRetirarTodo() 
  {
    // By the time this runs, the click has already toggled the checkbox, so isChecked gives the
    // new state.
    for (int i= 0; i < myListButtonMoney.length; i++)
    {
       myListButtonMoney[i].setChecked(false);
    }
    if(myCbRetirarTodoImporte.isChecked()) {
      desactivarBotones();
      // Checked means the whole current balance becomes the amount, shown on the filler.
      activarBotonRelleno(MoneyUtils.getInstance().getUserInfo().getBalance());
      }
      else {
        activarBotones();
        desactivarBotonesRellenar();
        // A quantity of 0 makes onOk reject the form until another amount is chosen.
        MoneyUtils.getInstance().setCurrentQuantity(0);
      } 
  }
}
