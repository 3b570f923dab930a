/*
 * Signs in a user who is already registered, prefilling the email from the default shared
 * preferences key PREFERENCE_EMAIL, which onEnviar rewrites before every login request. Every
 * server call goes through the comm manager with myHandler and a request code, and handleMessage
 * reads that code back from msg.arg1 to pick a branch. A successful login stores the user data,
 * pushes analytics values and opens MainActivity through loginOK. A failed login goes to loginKO,
 * which opens the OTP screen, shows a communication error or offers password recovery. Replies
 * from child screens arrive in onActivityResult, which can send setMoneyAccess, and in non-PRO
 * builds a long press on the email field cycles the server environment.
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
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

/**
 * Login de un usuario ya registrado
 *
 */
public class ActivityLoginRegistered extends AbstractActivity {
    // Petición
    private static final int PETICION_LOGIN = 0;
    /**
     * Request codes come back to myHandler as msg.arg1, and each one picks a branch there, so all
     * nine values must stay distinct.
     */
    private static final int PETICION_GET_BALANCE = 1;
    private static final int PETICION_GET_SN_FRIEND_LIST_FB = 2;
    private static final int PETICION_GET_YAAP_USER_FROM_LOCAL_LIST = 3;
    private static final int PETICION_UPDATE_USER = 4;
    private static final int PETICION_SET_MONEY_ACCESS = 5;
    private static final int PETICION_GET_NOTIFICATION_LIST = 6;
    private static final int PETICION_GET_SN_FRIEND_LIST_TW = 7;
    /**
     * Both security-question codes lead to the same registration screen and differ only in the
     * last flag passed to getCallingIntent: false for mail, true for Facebook.
     */
    private static final int WHAT_SECURITY_QUESTIONS_REGISTER_MAIL = 8;
    private static final int WHAT_SECURITY_QUESTIONS_REGISTER_FB = 9;

    // Resultado
    private static final int RESULT_OTP = 0;
    /**
     * Despite the RESULT_ prefix, these values are used as request codes for
     * startActivityForResult and compared with requestCode in onActivityResult.
     */
    private static final int RESULT_TERMS = 1;
    private static final int RESULT_FORGOTTEN_PASSWORD = 2;

    // Controles
    private EditText myEditTextEmail;
    private EditText myEditTextPassword;

    // Util
    private String lastEmail = null;

    protected String myVersionName;
    protected TextView myTextViewVersion;
    protected TextView myTextViewMostrar;
    protected TextView myTextViewRegistrateConMail;
    /**
     * Receives only the email field's touch events, and of its listener's callbacks only the long
     * press does anything.
     */
    GestureDetector myGestureDetector;

    /**
     * Comprueba el estado del singleton
     *
     * @return true si es correcto.
     */
    @Override
    protected boolean checkSingletonStatus() {
        boolean retorno = true;

        // On an invalid state the splash is launched and this screen finishes, so callers must
        // stop their own setup when this returns false.
        if (!MoneyUtils.isValidNoMatterUserInfo()) {
            retorno = false;
            MoneyUtils.launchSplash(this);
            finish();
        }
        return retorno;
    }

    // Handler
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every reply goes through the shared generic handling before any branch below, and
            // msg.obj is then taken as a Response without a type check.
            MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityLoginRegistered.this);
            Response response = (Response) msg.obj;

            // A login reply counts as a success when what is 1000, when it is 1001 and the comm
            // manager either calls it valid or reports a fake OTP, or when the cresol code is
            // W2028 (compared ignoring case) whatever the value of what.
            if (msg.arg1 == PETICION_LOGIN && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)) || msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isFakeOtp() || (response != null && response.getCresol() != null && response.getCresol().getStrCode() != null && response != null && response.getCresol() !=
                    null && response.getCresol().getStrCode().equalsIgnoreCase("W2028")))) {

                MoneyUtils.getInstance().resetLoginErrors(myEditTextEmail.getText().toString());
                MoneyUtils.getInstance().updateLastPasswordWritten();

                MoneyUtils.getInstance().pushEventServerResponse("Registration-recurrent", "SignIn", true, msg);

                // processUserInfo must come before the three pushes because they read getUserInfo.
                // The birth-year push keeps characters 0 to 3 of getDateOfBirth, so that string
                // needs at least four characters.
                MoneyUtils.getInstance().processUserInfo(response);
                MoneyUtils.getInstance().push("client_id", MoneyUtils.getInstance().getUserInfo().getIdYaap());
                MoneyUtils.getInstance().push("cd_city", MoneyUtils.getInstance().getUserInfo().getPronvincia());
                MoneyUtils.getInstance().push("cd_year_birth", MoneyUtils.getInstance().getUserInfo().getDateOfBirth().substring(0, 4));

                // lastEmail is null when nothing was stored, and equalsIgnoreCase(null) is false,
                // so the first login on a device also calls userChanged, as does any address that
                // differs from the one read in onCreate.
                if (!myEditTextEmail.getText().toString().equalsIgnoreCase(lastEmail)) {
                    MoneyUtils.getInstance().userChanged(ActivityLoginRegistered.this);
                }
                // Si existe un registro de twitter local, comprobar que exista un token remoto
                MoneyUtils.getInstance().checkTwitterSyncLocalAndRemote();


                // loginOK finishes this activity, so it has to stay the last step of the branch.
                loginOK(msg);

            } else if (msg.arg1 == PETICION_GET_SN_FRIEND_LIST_FB && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {

                MoneyUtils.getInstance().processSnFriendListFB(response.getFriends());

                loginOK(msg);

            } else if (msg.arg1 == PETICION_GET_YAAP_USER_FROM_LOCAL_LIST && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                MoneyUtils.getInstance().processYaapUsersFromLocalList(response);

                loginOK(msg);

            } else if (msg.arg1 == PETICION_SET_MONEY_ACCESS && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                // This is reached after onActivityResult sends setMoneyAccess, and it only shows
                // the relogin toast, so the user has to sign in again by hand.
                relogin();

            } else if (msg.arg1 == WHAT_SECURITY_QUESTIONS_REGISTER_MAIL && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                // The registration screen gets the security-question reply, and it is started with
                // the literal request code 1, which is the same value as RESULT_TERMS in
                // onActivityResult.
                startActivityForResult(FragmentActivityRegistroMejorado1.getCallingIntent(ActivityLoginRegistered.this, (Response) msg.obj, false, false), 1);
            } else if (msg.arg1 == WHAT_SECURITY_QUESTIONS_REGISTER_FB && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
            	startActivityForResult(FragmentActivityRegistroMejorado1.getCallingIntent(ActivityLoginRegistered.this, (Response) msg.obj, false, true), 1);
            } else if (msg.what == 1001) {
                dismissProgress();

                loginKO(msg);
            } else {
                // Everything left over lands here, including what values other than 1000 and 1001
                // and a 1000 reply whose arg1 matches no branch, for example PETICION_GET_BALANCE.
                MoneyUtils.getInstance().showErrorComm(msg, ActivityLoginRegistered.this);
            }
        }
    };

    /*
     * onCreate del Ciclo de vida del activity
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the check fails the activity is already finishing, so returning skips setContentView
        // and leaves every view field null.
        if (!checkSingletonStatus()) {
            return;
        }

        // This is created before the layout exists, which is fine because it is only attached to
        // the email field further down.
        myGestureDetector = new GestureDetector(this, new GestureListener());

        MoneyUtils.getInstance().pushEventOpenScreen("Registration-recurrent");

        setContentView(R.layout.login_user_ya_registrado);

        myTextViewMostrar = (TextView) this.findViewById(R.id.textViewMostrar);
        myTextViewVersion = (TextView) this.findViewById(R.id.textViewVersion);
        myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName());

        overridePendingTransition(R.anim.nextin, R.anim.nextout);

        myEditTextEmail = (EditText) this.findViewById(R.id.editTextUser);
        myEditTextEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener's onDown returns false, so most touches are not consumed here and
                // the field still takes focus and typing. Only a long press acts.
                return myGestureDetector.onTouchEvent(event);
            }
        });
        myEditTextPassword = (EditText) this.findViewById(R.id.editTextPassword);
        myTextViewMostrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full input type is compared, so the field switches to visible only when it
                // is exactly text plus password. Any other type is reset to hidden password, and
                // the label changes to match.
                if (myEditTextPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    myEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    myTextViewMostrar.setText(R.string.password_ocultar);
                } else {
                    myEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    myTextViewMostrar.setText(R.string.password_mostrar);
                }
            }
        });
        myTextViewRegistrateConMail = (TextView) this.findViewById(R.id.textViewRegistrateConEmail);

        myEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // event is null for soft-keyboard actions such as Done. A hardware Enter fires on
                // both key down and key up, and only the up event sends, so one press sends one
                // login.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before onEnviar, so any popup or progress dialog that
                    // onEnviar triggers is not covered by it.
                    imm.hideSoftInputFromWindow(myEditTextPassword.getWindowToken(), 0);

                    onEnviar();

                    return true;
                }
                return false;
            }
        });

        // ULTIMO USUARIO CONECTADO
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("PREFERENCE_EMAIL")) {
            // lastEmail is set only here and never in onEnviar or onResume, so the userChanged
            // test compares against the address stored when this screen was created.
            lastEmail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PREFERENCE_EMAIL", "");
            myEditTextEmail.setText(lastEmail);
        }

        overridePendingTransition(R.anim.nextin, R.anim.nextout);

        // BOTON ENVIAR
        final Button buttonEnviar = (Button) findViewById(R.id.buttonEnviar);
        buttonEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnviar();
            }

        });

        // BOTON FACEBOOK
        final Button buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyUtils.getInstance().pushEventButtonClick("Registration-recurrent", "Facebook");
                onFacebook();
            }
        });

        // TEXTVIEW REGISTRATE
        final TextView textViewRegistrateConEmail = (TextView) findViewById(R.id.textViewRegistrateConEmail);
        textViewRegistrateConEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyUtils.getInstance().pushEventButtonClick("Registration-recurrent", "Mail");
                // The mail path first fetches the security questions, and its reply opens the
                // registration screen in handleMessage.
                MoneyUtils.getInstance().getCommMgr().getSecurityQuestions(myHandler, WHAT_SECURITY_QUESTIONS_REGISTER_MAIL, ActivityLoginRegistered.this, null);
            }

        });


        // TEXTVIEW RECORDAR CONTRASENIA
        final TextView textViewRecordarContrasenia = (TextView) this.findViewById(R.id.textViewRecordarContrasenia);
        textViewRecordarContrasenia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult has no branch for RESULT_FORGOTTEN_PASSWORD beyond its common
                // reset and finish-app handling.
                startActivityForResult(new Intent(ActivityLoginRegistered.this, ActivityResendPassword.class), RESULT_FORGOTTEN_PASSWORD);
            }
        });
    }

    /**
     * onDestroy del Ciclo de vida del activity
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Muestra el aviso de usuario no válido
     *
     * @param msg el mensaje
     */
    private void invalidUser(Message msg) {
        dismissProgress();

        // The button's listener is empty, so tapping it only closes the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.activity_login_invalid_user))
          .setPositiveButton(getString(R.string.aceptar), listener);
        dialog.show();


    }


    /**
     * Login correcto: abre la pantalla principal
     *
     * @param msg el mensaje
     */
    protected void loginOK(Message msg) {
        dismissProgress();

        // finish removes the login screen from the back stack, so pressing back in MainActivity
        // does not come back here.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Login erróneo: OTP, error de comunicación o máximo de intentos superado
     *
     * @param msg el mensaje
     */
    protected void loginKO(Message msg) {
        // The failed sign-in is sent to analytics before any branch runs, and that includes a
        // failure that goes on to the OTP screen.
        MoneyUtils.getInstance().pushEventServerResponse("Registration-recurrent", "SignIn", false, msg);

        dismissProgress();

        // instanceof is already false for null, so any other kind of obj falls through to the
        // generic communication error.
        if (msg.obj != null && msg.obj instanceof Response) {
            Response response = (Response) msg.obj;

            // The codes I1005, I1006 and I1007 are read from the response's own getStrCode, and
            // getCresol only has to be non-null. The user data is stored before ActivityOtp opens,
            // and a RESULT_OK from it shows the relogin toast.
            if (response != null && response.getCresol() != null && response.getStrCode() != null && (response.getStrCode().equals("I1006") || response.getStrCode().equals("I1005") || response
              .getStrCode().equals("I1007"))) {
                MoneyUtils.getInstance().processUserInfo(response);
                Intent i = new Intent(this, ActivityOtp.class);
                startActivityForResult(i, RESULT_OTP);
            } else if (checkValidUser(msg, myEditTextEmail.getText().toString())) {
                MoneyUtils.getInstance().showErrorComm(msg, this);
            } else {

                new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(R.string.login_max_intentos_superado).setPositiveButton(getString(R.string.dialog_error_aceptar)
                  , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startActivityForResult(new Intent(ActivityLoginRegistered.this, ActivityResendPassword.class), RESULT_FORGOTTEN_PASSWORD);
                    }
                }).show();


            }
        } else {
            MoneyUtils.getInstance().showErrorComm(msg, this);
        }
    }

    /**
     * Lee el arg2 del mensaje sin más efecto
     *
     * @param aMsg the msg
     */
    protected void checkInvalidUser(Message aMsg) {
        int arg2 = aMsg.arg2;
    }

    /**
     * Cierra el diálogo de progreso
     */
    protected void dismissProgress() {
        MoneyUtils.getInstance().cancelProgressDialog(this);
    }



    // Funciones de la clase propia

    /**
     * Envía la petición de login con el email y la contraseña introducidos
     */
    protected void onEnviar() {
        // reset runs before the empty-field check, so it runs even when the popup stops the
        // attempt.
        MoneyUtils.getInstance().reset();
        // The email is trimmed only for this test and is stored untrimmed. The password is not
        // trimmed, so a single space counts as filled in.
        if (myEditTextEmail.getText().toString().trim().length() == 0 || myEditTextPassword.getText().toString().length() == 0) {
            MoneyUtils.getInstance().showPopup(getString(R.string.login_rellena_usuario_contrasenia), this);
            return;
        }


        MoneyUtils.getInstance().pushEventButtonClick("Registration-recurrent", "SignIn");

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        e.putString("PREFERENCE_EMAIL", myEditTextEmail.getText().toString());
        // commit writes synchronously, so the address is saved before the request goes out, and
        // onResume refills the field from it later.
        e.commit();

        // The login call receives no email or password, only the push token, handler, request code
        // and context, so the credentials are placed on getMe first.
        MoneyUtils.getInstance().getMe().addEmail(myEditTextEmail.getText().toString());
        MoneyUtils.getInstance().getMe().setPassword(myEditTextPassword.getText().toString());

        MoneyUtils.getInstance().appsFlyerEvent("login", "");

        // The reply arrives in myHandler with arg1 equal to PETICION_LOGIN, which selects the
        // first branch there.
        MoneyUtils.getInstance().getCommMgr().login(MoneyUtils.getInstance().getPushToken(), myHandler, PETICION_LOGIN, this, null);
    }

    /**
     * Pide las preguntas de seguridad para el registro con Facebook
     */
    protected void onFacebook() {

    	// The reply comes back with WHAT_SECURITY_QUESTIONS_REGISTER_FB and opens the registration
    	// screen with its Facebook flag set to true.
    	MoneyUtils.getInstance().getCommMgr().getSecurityQuestions(myHandler, WHAT_SECURITY_QUESTIONS_REGISTER_FB, this, null);
    }

    /**
     * Muestra el aviso de volver a logarse
     */
    private void relogin() {
        Toast.makeText(this, getString(R.string.relogin), Toast.LENGTH_LONG).show();
    }

    /**
     * onActivityResult del Ciclo de vida del activity
     *
     * @param requestCode el requestCode
     * @param resultCode  el resultCode
     * @param data        el data
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        overridePendingTransition(R.anim.previn, R.anim.prevout);
        // Every return from a child screen resets the shared state, whatever the request or result
        // code.
        MoneyUtils.getInstance().reset();

        // The finish-app code is passed upward and this screen closes, whatever the request code
        // was.
        if (resultCode == ActivityLoginRegister.RESULT_CODE_FINISH_APP) {
            setResult(ActivityLoginRegister.RESULT_CODE_FINISH_APP);
            finish();
        } else if (resultCode == RESULT_OK) {
            // A successful OTP does not sign the user in here. It only shows the relogin toast.
            if (requestCode == RESULT_OTP) {
                relogin();
            } else if (requestCode == RESULT_TERMS) {
                // Request code 1 covers both RESULT_TERMS and the registration screens, so a
                // RESULT_OK from either sends setMoneyAccess, whose reply ends in the relogin
                // toast.
                MoneyUtils.getInstance().getCommMgr().setMoneyAccess(myHandler, PETICION_SET_MONEY_ACCESS, this, null);

            }
        }
    }

    /**
     * onResume Del ciclo de Vida
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate. On later resumes it overwrites whatever is in the
        // field with the address that onEnviar saved last.
        if (checkSingletonStatus()) {

            // ULTIMO USUARIO CONECTADO
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("PREFERENCE_EMAIL")) {
                myEditTextEmail.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PREFERENCE_EMAIL", ""));
            }
        }
    }

    /**
     * onStart del Ciclo de vida
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onStop del Ciclo de vida
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Attached only to the email field, and it changes nothing except on a long press.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);

            // Fuera de PRO, una pulsación larga pasa al siguiente entorno
            if (!MoneyUtils.getInstance().isPROEnvironment()) {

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
                // The toast shows the new environment's name and the server that getServer reports
                // after the change.
                Toast.makeText(ActivityLoginRegistered.this, "apuntando a " + newEnv.name() + " - " + MoneyUtils.getInstance().getServer(), Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The close sign is set and the screen finishes with
        // the reverse transition.
        MoneyUtils.getInstance().setCloseSign(true);

        overridePendingTransition(R.anim.previn, R.anim.prevout);
        finish();
    }

}
