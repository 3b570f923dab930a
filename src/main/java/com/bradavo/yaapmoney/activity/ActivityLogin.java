/*
 * Runs the email-and-password sign-in screen: onCreate wires the fields and buttons, onEnviar
 * saves the typed email to default shared preferences, loads the credentials into the MoneyUtils
 * singleton and asks its comm manager to log in, and each reply comes back to myHandler with the
 * request tag in msg.arg1. The handler treats a login reply with what 1000, an accepted 1001, fake
 * OTP or cresol code W2028 as success and opens MainActivity through loginOK; other 1001 replies
 * go to loginKO, which can route to ActivityOtp or the password reset screen. onActivityResult
 * carries the flow on after the OTP or terms screens. checkSingletonStatus guards onCreate and
 * onResume by sending the user back to the splash screen when the singleton is not valid.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class ActivityLogin extends AbstractActivity  {

    /**
     * Tags passed with each comm request and returned in msg.arg1, so that myHandler can tell
     * which call a reply belongs to.
     */
    private static final int PETICION_LOGIN = 0;
	private static final int PETICION_GET_BALANCE = 1;
	private static final int PETICION_GET_SN_FRIEND_LIST_FB = 2;
	private static final int PETICION_GET_YAAP_USER_FROM_LOCAL_LIST = 3;
	private static final int PETICION_UPDATE_USER = 4;
	private static final int PETICION_SET_MONEY_ACCESS = 5;
	private static final int PETICION_GET_NOTIFICATION_LIST = 6;
	private static final int PETICION_GET_SN_FRIEND_LIST_TW = 7;	
	private static final int WHAT_SECURITY_QUESTIONS_REGISTER_MAIL = 8;
	private static final int WHAT_SECURITY_QUESTIONS_REGISTER_FB = 9;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; RESULT_OTP is also
     * used when opening ActivityLoginRegister, so a RESULT_OK from that screen also leads to
     * relogin.
     */
    private static final int RESULT_OTP = 0;
    private static final int RESULT_TERMS = 1;
    private static final int RESULT_FORGOTTEN_PASSWORD = 2;

    private EditText myEditTextEmail;
    private EditText myEditTextPassword;
    GestureDetector myGestureDetector;
    protected TextView myTextViewMostrar;
	protected TextView myTextViewVersion;
	protected String myVersionName;
	
	/**
	 * Email saved from the last submit, read in onCreate; after a successful login it is compared
	 * with the typed email to decide whether userChanged runs. It stays null when no email was
	 * saved, and equalsIgnoreCase(null) is false, so userChanged runs in that case.
	 */
	private String lastEmail = null;
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
    private void invalidUser(Message msg) {
    	// The progress dialog is closed first so it does not stay on top of the alert; the button
    	// listener is empty, so tapping it only closes the dialog.
    	dismissProgress();
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
					    .setMessage(getString(R.string.activity_login_invalid_user))
						.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
		
		
	}	
	// return true si se instancia el Singleton y está al dia
	@Override
	protected boolean checkSingletonStatus() {
		// When this returns false the activity is already finishing and the splash screen has been
		// launched, so callers skip their view setup.
		boolean retorno = true;
		if (!MoneyUtils.isValidNoMatterUserInfo()) { // si yaap caducó
			retorno = false;
			MoneyUtils.launchSplash(this);
			finish();
		}
		return retorno;
	}
	
	protected void loginOK(Message msg) {
		dismissProgress();
		Intent i = new Intent(ActivityLogin.this, MainActivity.class);
		startActivity(i);
		// Finishing here means pressing back in MainActivity does not return to the login form.
		finish();
	}


	protected void loginKO(Message msg) {

		dismissProgress();
        // A Response with a non-null cresol and code I1005, I1006 or I1007 stores the user info
        // and opens ActivityOtp; a RESULT_OK from it under RESULT_OTP only shows the relogin
        // toast. Any other Response is passed to checkValidUser with the typed email.
        if (msg.obj != null && msg.obj instanceof Response) {
            Response response = (Response) msg.obj;
            if (response != null && response.getCresol() != null && response.getStrCode() != null
            		&& (response.getStrCode().equals("I1006") || response.getStrCode().equals("I1005") || response.getStrCode().equals("I1007"))) {

                MoneyUtils.getInstance().processUserInfo(response);
                Intent i = new Intent(ActivityLogin.this, ActivityOtp.class);
                startActivityForResult(i, RESULT_OTP);
                
            } else {
                if (checkValidUser(msg, myEditTextEmail.getText().toString())) {
                    MoneyUtils.getInstance().showErrorComm(msg, ActivityLogin.this);
                } else {
                    // Reached when checkValidUser returns false: the max-attempts alert is shown,
                    // and its button opens ActivityResendPassword.
                    new AlertDialog.Builder(ActivityLogin.this).setTitle(getString(R.string.app_name))
                            .setMessage(R.string.login_max_intentos_superado)
                            .setPositiveButton(getString(R.string.dialog_error_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    startActivityForResult(new Intent(ActivityLogin.this, ActivityResendPassword.class), RESULT_FORGOTTEN_PASSWORD);
                                }
                            }).show();
                }
            }
        } else {
            // A null obj, or an obj that is not a Response, gets the generic comm error.
            MoneyUtils.getInstance().showErrorComm(msg, ActivityLogin.this);
        }
	}

	protected void dismissProgress() {
		MoneyUtils.getInstance().cancelProgressDialog(this);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The reverse transition is applied whatever the request or result code.
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_OTP) {
                // The login is not sent again here; the toast asks the user to submit once more.
                relogin();
                // terminos aceptados
            } else if (requestCode == RESULT_TERMS) {
                // The reply is tagged PETICION_SET_MONEY_ACCESS and, when accepted, myHandler
                // answers it with the relogin toast.
                MoneyUtils.getInstance().getCommMgr().setMoneyAccess(myHandler, PETICION_SET_MONEY_ACCESS, this, null);
            }
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (checkSingletonStatus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	private void relogin() {
		Toast.makeText(this, getString(R.string.relogin), Toast.LENGTH_LONG).show();
	}

	/**
	 * Every message first goes through processGenericHandlerMessage; the branches below then match
	 * on arg1 and what. For example, arg1 0 with what 1000 is a successful login, while arg1 0
	 * with a 1001 that the comm manager rejects falls through to the loginKO branch.
	 */
	private Handler myHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityLogin.this);
            Response response = (Response) msg.obj;
	        /*
	         * Hemos pedido login
	         */

			if (msg.arg1 == PETICION_LOGIN
					&& (msg.what == 1000
					|| (msg.what == 1001
					&& MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)
					)
					|| (msg.what == 1001
					     && MoneyUtils.getInstance().getCommMgr().isFakeOtp()
					   )
					|| (response != null
					   && response.getCresol() != null
					   && response.getCresol().getStrCode() != null

					   && response != null
					   && response.getCresol() != null
					   && response.getCresol().getStrCode() != null
					   && response.getCresol().getStrCode().equalsIgnoreCase("W2028")
					   ))) 
			{
				// Success path: the login error count for this email is reset, the password is
				// recorded as last written and a success event is pushed before the user info is
				// processed.
				MoneyUtils.getInstance().resetLoginErrors(myEditTextEmail.getText().toString());
				MoneyUtils.getInstance().updateLastPasswordWritten();
				MoneyUtils.getInstance().pushEventServerResponse("Registration-access", "SignIn", true,msg);

				// Guardamos datos del usuario logueado
		    	MoneyUtils.getInstance().processUserInfo(response);
                // Guardamos datos del usuario logueado para personalización
                MoneyUtils.getInstance().push("client_id", MoneyUtils.getInstance().getUserInfo().getIdYaap());// The client id of user logged in
                MoneyUtils.getInstance().push("cd_city", MoneyUtils.getInstance().getUserInfo().getPronvincia()); // The code for the province
                // substring(0, 4) needs a date of birth of at least four characters, or it throws
                // StringIndexOutOfBoundsException.
                MoneyUtils.getInstance().push("cd_year_birth", MoneyUtils.getInstance().getUserInfo().getDateOfBirth().substring(0, 4)); // The birthday year of the customer

                if(!myEditTextEmail.getText().toString().equalsIgnoreCase(lastEmail)){
						// userChanged
						MoneyUtils.getInstance().userChanged(ActivityLogin.this);
				}
				
				MoneyUtils.getInstance().checkTwitterSyncLocalAndRemote();

				loginOK(msg);
			}  else if (msg.arg1 == PETICION_GET_SN_FRIEND_LIST_FB
					&& (msg.what == 1000
					|| (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
		    	// A friend list reply also ends in loginOK, so it leaves this screen too.
		    	MoneyUtils.getInstance().processSnFriendListFB(response.getFriends());
		    	loginOK(msg);
			} else if (msg.arg1 == PETICION_GET_YAAP_USER_FROM_LOCAL_LIST
					&& (msg.what == 1000
					    || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
            	MoneyUtils.getInstance().processYaapUsersFromLocalList(response);
                loginOK(msg);
			} else if (msg.arg1 == PETICION_SET_MONEY_ACCESS
					&& (msg.what == 1000
					   || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
            	relogin();
			} else if (msg.arg1 == WHAT_SECURITY_QUESTIONS_REGISTER_MAIL
                    && (msg.what == 1000
                    || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                //EMAIL REGISTRATION SCREEN

                startActivity(FragmentActivityRegistroMejorado1.getCallingIntent(ActivityLogin.this, (Response)msg.obj, false,false));


            } else if (msg.arg1 == WHAT_SECURITY_QUESTIONS_REGISTER_FB
                    && (msg.what == 1000
                    || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                // Same screen as the email branch, but with the fourth argument set to true for
                // the Facebook flow.
                startActivity(FragmentActivityRegistroMejorado1.getCallingIntent(ActivityLogin.this, (Response) msg.obj, false, true));

			} else if (msg.what == 1001)  {

                // Catches every other 1001 reply, including rejected logins: a failure event is
                // pushed and loginKO decides between OTP, error or max-attempts handling.
                dismissProgress();
				MoneyUtils.getInstance().pushEventServerResponse("Registration-access", "SignIn", false,msg);

				loginKO(msg);				
			}


			else {
				// Any what code other than 1000 or 1001 that no branch above took shows the
				// generic comm error.
				MoneyUtils.getInstance().showErrorComm(msg, ActivityLogin.this);
			}
    	}
	};
  	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All view setup is skipped when the singleton check has already finished the activity.
        if (checkSingletonStatus()) {
            MoneyUtils.getInstance().pushEventOpenScreen("Registration-access");

            setContentView(R.layout.login);

            // The detector is only fed touches on the email field; its long press switches the
            // server environment.
            myGestureDetector = new GestureDetector(this, new GestureListener());

            myTextViewVersion = (TextView) findViewById(R.id.textViewVersion);
            myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName());

            overridePendingTransition(R.anim.nextin, R.anim.nextout);

            myEditTextEmail = (EditText) findViewById(R.id.editTextUser);
            myEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
            myEditTextEmail.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning the detector's result, which is false on onDown, leaves the email
                    // field's normal touch handling in place.
                    return myGestureDetector.onTouchEvent(event);
                }
            });
            /*
             * Mostrar u ocultar la contraseña
             */
            myTextViewMostrar = (TextView) findViewById(R.id.textViewMostrar);
            myTextViewMostrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the exact hidden-password type switches to visible; any other input
                    // type is set back to hidden, so the toggle always ends in one of the two
                    // states.
                    if (myEditTextPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                        myEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        myTextViewMostrar.setText(R.string.password_ocultar);
                    } else {
                        myEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        myTextViewMostrar.setText(R.string.password_mostrar);
                    }    
                }
            });


            myEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;

                    // IME actions from the soft keyboard arrive with a null event; a hardware
                    // Enter sends both down and up, so only ACTION_UP submits, once per key press.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        // Ocultamos el teclado
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(myEditTextPassword.getWindowToken(), 0);

                        // Llamada a enviar
                        onEnviar();

                        handled = true;
                    }
                    return handled;
                }
            });

            // The last submitted email is prefilled and also kept in lastEmail for the user-change
            // check after login.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("PREFERENCE_EMAIL")) {
                lastEmail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PREFERENCE_EMAIL", "");
                myEditTextEmail.setText(lastEmail);
            }

            overridePendingTransition(R.anim.nextin, R.anim.nextout);

            Button buttonEnviar = (Button) findViewById(R.id.buttonEnviar);
            buttonEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click event is pushed before submitting; submitting from the keyboard
                    // action skips this event.
                    MoneyUtils.getInstance().pushEventButtonClick("Registration-access", "SignIn");
                    onEnviar();
                }
            });

            TextView textViewRecordarContrasenia = (TextView) findViewById(R.id.textViewRecordarContrasenia);
            textViewRecordarContrasenia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoneyUtils.getInstance().pushEventButtonClick("Registration-access", "ForgotPassword");
                    // No branch in onActivityResult handles RESULT_FORGOTTEN_PASSWORD, so
                    // returning from that screen only plays the reverse animation.
                    startActivityForResult(new Intent(ActivityLogin.this, ActivityResendPassword.class), RESULT_FORGOTTEN_PASSWORD);
                }
            });

            TextView textViewRegistrate = (TextView) findViewById(R.id.textViewRegistrate);
            textViewRegistrate.setText(Html.fromHtml(getString(R.string.activity_login_registrate)));

            textViewRegistrate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(ActivityLogin.this, ActivityLoginRegister.class), RESULT_OTP);
                }
            });


            // Selecting all the prefilled email means the first keystroke replaces it.
            myEditTextEmail.requestFocus();
            myEditTextEmail.selectAll();

        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onDown(MotionEvent e) {
	        // Returning false keeps the touch listener from consuming the touch; long presses are
	        // still reported.
	        return false;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) {
	    	super.onLongPress(e);
	    	// Outside the production environment a long press cycles INT, INT2, PRE, PRE2, APP1,
	    	// APP2 and back to INT, then shows the new environment name and its server in a toast.
	    	if(!MoneyUtils.getInstance().isPROEnvironment()){
	    		MoneyUtils.ENVIRONMENT newEnv = null;
	    		if(MoneyUtils.getInstance().getEnvironment().equals(MoneyUtils.ENVIRONMENT.INT)){
	    			newEnv = MoneyUtils.ENVIRONMENT.INT2;
	    		}else if(MoneyUtils.getInstance().getEnvironment().equals(MoneyUtils.ENVIRONMENT.INT2)){
	    			newEnv = MoneyUtils.ENVIRONMENT.PRE;
	    		}else if(MoneyUtils.getInstance().getEnvironment().equals(MoneyUtils.ENVIRONMENT.PRE)){
	    			newEnv = MoneyUtils.ENVIRONMENT.PRE2;
	    		}else if(MoneyUtils.getInstance().getEnvironment().equals(MoneyUtils.ENVIRONMENT.PRE2)){
	    			newEnv = MoneyUtils.ENVIRONMENT.APP1;
	    		}else if(MoneyUtils.getInstance().getEnvironment().equals(MoneyUtils.ENVIRONMENT.APP1)){
	    			newEnv = MoneyUtils.ENVIRONMENT.APP2;
	    		}else if(MoneyUtils.getInstance().getEnvironment().equals(MoneyUtils.ENVIRONMENT.APP2)){
	    			newEnv = MoneyUtils.ENVIRONMENT.INT;
	    		}
	    		MoneyUtils.getInstance().setEnvironmente(newEnv);
	    		Toast.makeText(ActivityLogin.this, "apuntando a "+newEnv.name()+" - "+MoneyUtils.getInstance().getServer(), Toast.LENGTH_LONG).show();
	    	}
	    }

	    @Override
	    public boolean onDoubleTap(MotionEvent event) {
	        return false;
	    }
	}

	protected void onEnviar()
	{
		// The email is trimmed before the empty check but the password is not, so a password made
		// only of spaces passes.
		if (myEditTextEmail.getText().toString().trim().length() == 0
				|| myEditTextPassword.getText().toString().length() == 0)
		{
			 MoneyUtils.getInstance().showPopup(getString(R.string.login_rellena_usuario_contrasenia), this);
		}
		else
		{
			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			e.putString("PREFERENCE_EMAIL", myEditTextEmail.getText().toString());
			// commit writes synchronously, so the email is stored before the login request starts.
			e.commit();
			
			// The singleton is reset before the new email and password are set on getMe, and the
			// login call then uses them with the push token; its reply comes back tagged
			// PETICION_LOGIN.
			MoneyUtils.getInstance().reset();
			MoneyUtils.getInstance().getMe().addEmail(myEditTextEmail.getText().toString());
			MoneyUtils.getInstance().getMe().setPassword(myEditTextPassword.getText().toString());	
			MoneyUtils.getInstance().appsFlyerEvent("login", "");
			MoneyUtils.getInstance().getCommMgr().login(MoneyUtils.getInstance().getPushToken(), myHandler, PETICION_LOGIN, this, null);
		}
	}


	@Override
	public void onBackPressed() {
		// The close flag is set before super, which finishes the activity.
		MoneyUtils.getInstance().setCloseSign(true);
		super.onBackPressed();
	}
}
