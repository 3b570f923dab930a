/*
 * Runs the first-time registration screen: the email and Facebook buttons each ask the comm
 * manager for security questions, and each request carries a different tag in arg1. myHandler
 * answers an accepted reply by opening FragmentActivityRegistroMejorado1 for result with the
 * returned Response, and sets the fourth argument to true for Facebook. The access link either
 * goes back (already registered) or opens ActivityLogin. onActivityResult passes
 * RESULT_CODE_FINISH_APP up by setting it as this screen's own result and finishing.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class ActivityLoginRegister extends AbstractActivity {
    /**
     * Request tags with the same values as in ActivityLogin; this screen sends only the two
     * security-questions tags, 8 for email and 9 for Facebook.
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


    private static final int RESULT_OTP = 0;
    private static final int RESULT_TERMS = 1;
    private static final int RESULT_FORGOTTEN_PASSWORD = 2;

    /**
     * Result code that a child screen returns to close this screen as well; it is returned on
     * again here.
     */
    public static int RESULT_CODE_FINISH_APP = 99;
    protected TextView myTextViewVersion;
    protected String myVersionName;

    /**
     * Values 0, 1 and 2 in turn; the handler passes the literal 1 as its request code in both
     * branches, the same value as REQUEST_CODE_REGISTRY_EMAIL.
     */
    int REQUEST_CODE_LOGIN = 0;
    int REQUEST_CODE_REGISTRY_EMAIL = REQUEST_CODE_LOGIN+1;
    int REQUEST_CODE_REGISTRY_FACEBOOK = REQUEST_CODE_REGISTRY_EMAIL+1;


    @Override
    protected void onResume() {
        super.onResume();

        // The body is empty, but the call still launches the splash screen and finishes this
        // activity when the singleton is not valid.
        if (checkSingletonStatus()) {
        }
    }

    // return true si se instancia el Singleton y está al dia
    @Override
    protected boolean checkSingletonStatus() {
        boolean retorno = true;
        if (!MoneyUtils.isValidNoMatterUserInfo()) { // si yaap caducó
            retorno = false;
            MoneyUtils.launchSplash(this);
            finish();
        }
        return retorno;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Generic processing runs first for every message, before the tag checks below.
            MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityLoginRegister.this);
            final Response obj = (Response) msg.obj;
            /*
             * Hemos pedido preguntas de seguridad
             */
            if (msg.arg1 == WHAT_SECURITY_QUESTIONS_REGISTER_MAIL
                    && (msg.what == 1000
                    || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                //EMAIL REGISTRATION SCREEN
                startActivityForResult(FragmentActivityRegistroMejorado1.getCallingIntent(ActivityLoginRegister.this, (Response) msg.obj, false, false), 1);

            } else if (msg.arg1 == WHAT_SECURITY_QUESTIONS_REGISTER_FB
                    && (msg.what == 1000
                        || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                // Same registration screen as the email branch, with the fourth argument true to
                // mark the Facebook flow.
                startActivityForResult(FragmentActivityRegistroMejorado1.getCallingIntent(ActivityLoginRegister.this, (Response) msg.obj, false, true), 1);

            } else if (msg.what == 1001) {
                // Rejected 1001 replies and any other what code show the same generic comm error.
                MoneyUtils.getInstance().showErrorComm(msg, ActivityLoginRegister.this);

            } else {
                MoneyUtils.getInstance().showErrorComm(msg, ActivityLoginRegister.this);
            }
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkSingletonStatus()) {
            MoneyUtils.getInstance().pushEventOpenScreen("Registration-firstTime");
            setContentView(R.layout.login_register);

            myTextViewVersion = (TextView) findViewById(R.id.textViewVersion);
            myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName());

            overridePendingTransition(R.anim.nextin, R.anim.nextout);
            Button buttonEmail = (Button) findViewById(R.id.buttonEmail);
            buttonEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reply arrives in myHandler tagged WHAT_SECURITY_QUESTIONS_REGISTER_MAIL.
                    MoneyUtils.getInstance().getCommMgr().getSecurityQuestions(myHandler, WHAT_SECURITY_QUESTIONS_REGISTER_MAIL, ActivityLoginRegister.this, null);
                }
            });

            Button buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
            buttonFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFacebook();
                }
            });

            TextView textViewAcceder = (TextView) findViewById(R.id.textViewAcceder);
            textViewAcceder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A registered user returns to the previous screen; a first-time user gets
                    // ActivityLogin, and this screen finishes so that back does not return to it.
                    if(MoneyUtils.getInstance().isRegistered()){ // en caso de que cierre la sesión pero sí estubiera registrado
                        onBackPressed();
                    }else{ // primera vez que accede a la app
                        Intent i = new Intent(ActivityLoginRegister.this, ActivityLogin.class);
                        startActivity(i);
                        finish();
                    }
                }
            });
        }
    }

    protected void onFacebook() {
        // Uses the same security-questions request as the email button, told apart only by the tag
        // WHAT_SECURITY_QUESTIONS_REGISTER_FB.
        MoneyUtils.getInstance().getCommMgr().getSecurityQuestions(myHandler, WHAT_SECURITY_QUESTIONS_REGISTER_FB, this, null);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        overridePendingTransition(R.anim.previn, R.anim.prevout);
        super.onActivityResult(requestCode, resultCode, data);

        // Checked for any request code; setting the same result before finishing lets each screen
        // in the chain close in turn.
        if (resultCode == RESULT_CODE_FINISH_APP) {
            setResult(RESULT_CODE_FINISH_APP);
            overridePendingTransition(R.anim.previn, R.anim.prevout);
            finish();
        }

    }
}
