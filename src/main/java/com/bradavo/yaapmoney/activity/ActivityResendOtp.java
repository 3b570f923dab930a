/*
 * Resends the verification SMS to the first phone in the stored user info and shows a dialog that
 * closes the screen once it is accepted. When no phone is stored it shows an error dialog instead.
 * sendOTP gets no handler, so the dialog confirms the request was sent, not that the server
 * accepted it.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class ActivityResendOtp extends AbstractActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) { return; }
		setContentView(R.layout.empty);
		// Assumes getUserInfo and its phone array are non-null. Only the array length is checked.
		if(MoneyUtils.getInstance().getUserInfo().getPhones().length > 0){
			MoneyUtils.getInstance().getCommMgr().sendOTP(MoneyUtils.getInstance().getUserInfo().getPhones()[0].getId(), null, 0, null, null);
			new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.otp_resend_ok)).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
		}
		else{
			new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.activity_otp_error_no_phone)).setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
		}
		
		

	}
	/**
	 * Same lighter check as ActivityOtp, so this screen can open before the full user info is
	 * valid.
	 */
	@Override
	protected boolean checkSingletonStatus()
	{
		boolean retorno = true;
		if (!MoneyUtils.isValidNoMatterUserInfo())
		{
			retorno = false;
			MoneyUtils.launchSplash(this);
			finish();
		}
		return retorno;
	};
	@Override
	protected void onResume()
	{
		super.onResume();
		if (!checkSingletonStatus()) { return; }
		
	}
}
