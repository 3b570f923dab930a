/*
 * Edits the user's bank account: an owner name plus an account number split across six fields.
 * onCreate fills the owner from the saved account or from the user's name parts, and spreads a
 * saved IBAN over fields 2-6. Focus moves on automatically as fields 2-5 reach their lengths. onOk
 * checks the field lengths and the account digits, then sends setBankAccount. That reply triggers
 * getUserInfo, whose reply refreshes the shared user info and closes the screen with RESULT_OK.
 */
package com.bradavo.yaapmoney.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class ActivityCuentaBancaria extends AbstractActivity
{
	/**
	 * These values are sent as each request's arg1 and read back in the Handler to chain the save
	 * step and the reload step.
	 */
	private final static int REQUEST_SET_BANK_ACCOUNT = 0;
	private final static int REQUEST_GET_USER_INFO = 1;
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityCuentaBancaria.this);
			// && binds tighter than ||, so a 1000 reply always proceeds, while a 1001 reply
			// proceeds only when isValidResponse accepts it. Anything else shows a communication
			// error.
			if (msg.what == 1000 || msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))
			{
				if (msg.arg1 == REQUEST_SET_BANK_ACCOUNT)
				{
					// Saving the account is followed by reloading user info, so the cached bank
					// account matches the server before the screen closes.
					MoneyUtils.getInstance().getCommMgr().getUserInfo(myHandler, REQUEST_GET_USER_INFO, ActivityCuentaBancaria.this, null);
				}
				else if (msg.arg1 == REQUEST_GET_USER_INFO)
				{
					MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
					setResult(RESULT_OK);
					overridePendingTransition(R.anim.previn, R.anim.prevout);
					finish();
				}
			}
			else
			{
				MoneyUtils.getInstance().showErrorComm(msg, ActivityCuentaBancaria.this);
			}
		}
	};
	EditText myEditTextOwner;
	EditText myEditTextAccount1;
	EditText myEditTextAccount2;
	EditText myEditTextAccount3;
	EditText myEditTextAccount4;
	EditText myEditTextAccount5;
	EditText myEditTextAccount6;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When this check fails, no layout is set and no field is bound.
		if (checkSingletonStatus())
		{
			setContentView(R.layout.cuenta_bancaria);
			overridePendingTransition(R.anim.nextin, R.anim.nextout);
			Button button = (Button) findViewById(R.id.buttonOk);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onOk();
				}
			});
			myEditTextOwner = (EditText) findViewById(R.id.editTextOwner);
			myEditTextAccount1 = (EditText) findViewById(R.id.editTextAccount1);
			myEditTextAccount2 = (EditText) findViewById(R.id.editTextAccount2);
			myEditTextAccount3 = (EditText) findViewById(R.id.editTextAccount3);
			myEditTextAccount4 = (EditText) findViewById(R.id.editTextAccount4);
			myEditTextAccount5 = (EditText) findViewById(R.id.editTextAccount5);
			myEditTextAccount6 = (EditText) findViewById(R.id.editTextAccount6);
			// Fields 1 and 6 get no watcher. The sizes 2, 4, 4 and 2 match the lengths validate
			// requires for fields 2-5.
			myEditTextAccount2.addTextChangedListener(new MyTextWatcher(myEditTextAccount3, 2));
			myEditTextAccount3.addTextChangedListener(new MyTextWatcher(myEditTextAccount4, 4));
			myEditTextAccount4.addTextChangedListener(new MyTextWatcher(myEditTextAccount5, 4));
			myEditTextAccount5.addTextChangedListener(new MyTextWatcher(myEditTextAccount6, 2));
			String iban=null;
			Response.UserInfo.BankAccount ba = MoneyUtils.getInstance().getUserInfo().getBankAccount();
			Person me=MoneyUtils.getInstance().getMe();
			// Prefers the saved owner. Otherwise it joins name, middle name and last name with
			// single spaces, so name X and last name Y with no middle name give "X Y".
			if (ba != null && MoneyUtils.filledString(ba.getAccOwner()))
			{
				myEditTextOwner.setText(MoneyUtils.getInstance().getUserInfo().getBankAccount().getAccOwner());
			}
			else
			{
				String nombre = me.getName();
				if (MoneyUtils.filledString(me.getMiddleName()))
				{
					nombre+=" " + me.getMiddleName(); 
				}
				if (MoneyUtils.filledString(me.getLastName()))
				{
					nombre+=" " + me.getLastName(); 
				}
				myEditTextOwner.setText(nombre);
			}
			
			if (ba != null && MoneyUtils.filledString(ba.getIbanCode()))
			{
				iban=ba.getIbanCode();
			}
			if (iban!=null)
			{
				// Characters 2-24 fill fields 2-6 as 2+4+4+2+10. The first two characters go to no
				// field; a code saved without them is padded in front, so its 22 digits still fill
				// fields 2-6.
				iban = String.format("%24s", iban);
				myEditTextAccount2.setText(iban.substring(2, 4));
				myEditTextAccount3.setText(iban.substring(4, 8));
				myEditTextAccount4.setText(iban.substring(8, 12));
				myEditTextAccount5.setText(iban.substring(12, 14));
				myEditTextAccount6.setText(iban.substring(14, 24));
			}
		}
	}

	// Moves the focus to the next field once the current one reaches its length
	private class MyTextWatcher implements TextWatcher
	{
		protected EditText myNextField;
		protected int mySize;

		public MyTextWatcher(EditText aNextField, int aSize)
		{
			myNextField = aNextField;
			mySize = aSize;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The trimmed length is compared for equality, so pasting text longer than the size
			// does not move focus.
			if (s.toString().trim().length() == mySize)
			{
				myNextField.requestFocus();
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}

	protected void onOk()
	{
		if (validate())
		{
			// validate checks lengths only; the digits of fields 3-6 are then checked by
			// validarCuentaBancariaSinIBAN.
			if (MoneyUtils.validarCuentaBancariaSinIBAN(getCuentaSinIBAN()))
			{
				// The automatic cash-out flag is read from the saved account and sent back
				// unchanged; it is false when no account is saved.
				boolean automatic=false;
				if (MoneyUtils.getInstance().getUserInfo().getBankAccount()!=null)
				{
					automatic=MoneyUtils.getInstance().getUserInfo().getBankAccount().isMyAutomaticCashOut();
				}
				MoneyUtils.getInstance().getCommMgr().setBankAccount(getIban(), myEditTextOwner.getText().toString(),automatic, myHandler, REQUEST_SET_BANK_ACCOUNT, this, null);
			}
			else
			{
				MoneyUtils.getInstance().showPopup(getString(R.string.activity_cashout_cuenta_incorrecta), this);
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.activity_register_check_fill_all), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaves without saving, and the caller sees RESULT_CANCELED.
		setResult(RESULT_CANCELED, null);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onBackPressed();
	}

	/**
	 * Requires a non-empty owner and trimmed lengths of 2, 4, 4, 2 and 10 for fields 2-6. Field 1
	 * is not checked.
	 */
	protected boolean validate()
	{
		boolean retorno = true;
		if (!MoneyUtils.filledString(myEditTextOwner.getText().toString().trim())
				|| !MoneyUtils.filledString(myEditTextAccount2.getText().toString().trim()) || !(myEditTextAccount2.getText().toString().trim().length() == 2) || !MoneyUtils.filledString(myEditTextAccount3.getText().toString().trim()) || !(myEditTextAccount3.getText().toString().trim().length() == 4) || !MoneyUtils.filledString(myEditTextAccount4.getText().toString().trim()) || !(myEditTextAccount4.getText().toString().trim().length() == 4) || !MoneyUtils.filledString(myEditTextAccount5.getText().toString().trim()) || !(myEditTextAccount5.getText().toString().trim().length() == 2) || !MoneyUtils.filledString(myEditTextAccount6.getText().toString().trim()) || !(myEditTextAccount6.getText().toString().trim().length() == 10))
		{
			retorno = false;
		}
		return retorno;
	}
	/**
	 * Concatenates all six trimmed fields with no separators. With two characters in field 1, the
	 * result has 2+2+4+4+2+10 = 24 characters.
	 */
	protected String getIban()
	{
		return myEditTextAccount1.getText().toString().trim()+
			myEditTextAccount2.getText().toString().trim()+
			myEditTextAccount3.getText().toString().trim()+
			myEditTextAccount4.getText().toString().trim()+
			myEditTextAccount5.getText().toString().trim()+
			myEditTextAccount6.getText().toString().trim();
	}
	/**
	 * Uses fields 3-6 only, 4+4+2+10 = 20 characters, which is the part checked by
	 * validarCuentaBancariaSinIBAN.
	 */
	protected String getCuentaSinIBAN()
	{
		return myEditTextAccount3.getText().toString().trim()+
			myEditTextAccount4.getText().toString().trim()+
			myEditTextAccount5.getText().toString().trim()+
			myEditTextAccount6.getText().toString().trim();
	}
}
