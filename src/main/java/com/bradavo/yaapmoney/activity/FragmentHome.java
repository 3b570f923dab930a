/*
 * Drives the home screen, where the user picks send or request, then a recipient, an amount and a
 * message, and slides a button to confirm. The state of the operation (current operation,
 * recipient list, amount, message) lives in the MoneyUtils singleton; this fragment writes it and
 * redraws its views from it. modeAskOperation shows the two-choice start, onEnviar and onSolicitar
 * enter operating mode through onSelectAction, and onUnselectAction goes back to the start. Picker
 * and activity results return through onActivityResult and onResume, which redraw with
 * updateButtonStatus and showTargetUserPhoto. Server calls pass myHandler plus a request code in
 * arg1, and handleMessage opens confirmation or success screens, or repeats the fee request.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.MoneyUtils.CURRENT_OPERATION;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.CoInfo;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.utils.BackgroundHelper;
import com.bradavo.yaapmoney.widgets.SeekButton;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FragmentHome extends AbstractFragment {
    private static final String TAG = "MainFragment";
    public static final String EXTRA_RESPONSE = "EXTRA_RESPONSE";
    /**
     * Preset amount buttons in index order 0, 1, 2, which onMoneyClicked maps to amounts 5, 10 and
     * 15. The array is filled in onActivityCreated, so modeAskOperation, resetMoneyButtons and
     * desactivarBotones must not run before that point or they hit null entries.
     */
    RadioButton[] myListButtonMoney = new RadioButton[3];
    @InjectView(R.id.buttonEnviar2)
    ImageButton myButtonEnviar2;
    @InjectView(R.id.shimmerText)
    ShimmerTextView shimmerText;
    @InjectView(R.id.textViewVersion)
    protected TextView myTextViewVersion;
    @InjectView(R.id.buttonEnviar)
    View myButtonEnviar;
    @InjectView(R.id.buttonSolicitar)
    View myButtonSolicitar;
    @InjectView(R.id.buttonMoney2)
    RadioButton myButtonMoney2;
    @InjectView(R.id.imageViewFlecha)
    ImageView myImageViewFlecha;
    @InjectView(R.id.containerDestino)
    FrameLayout destinoLayout;
    @InjectView(R.id.buttonSolicitar2)
    ImageButton myButtonSolicitar2;
    @InjectView(R.id.editTextMensaje)
    EditText myEditTextMensaje;
    @InjectView(R.id.textViewNumber)
    protected TextView myTextViewNumber;
    @InjectView(R.id.defaultDestino)
    View defaultDestino;
    @InjectView(R.id.imageViewOrigen)
    ImageViewRounded myImageViewOrigin;
    @InjectView(R.id.textViewInitials)
    protected TextView myTextViewInitials;
    @InjectView(R.id.textViewName)
    protected TextView myTextViewName;
    @InjectView(R.id.buttonLayout)
    View buttonLayout;
    @InjectView(R.id.buttonMoney1)
    RadioButton myButtonMoney1;
    @InjectView(R.id.buttonMoney4)
    ImageButton myButtonMoney4;
    @InjectView(R.id.buttonDestino)
    ImageViewRounded myImageViewDestino;
    @InjectView(R.id.buttonOk)
    SeekButton myButtonOk;
    @InjectView(R.id.buttonMoney4relleno)
    RadioButton myButtonMoney4Relleno;
    @InjectView(R.id.buttonMoney3)
    RadioButton myButtonMoney3;

    protected String myVersionName;
    private Shimmer shimmer;

    /**
     * Recipient data set by sendEnvio. handleMessage reads these fields again when it repeats the
     * fee request after a cash-in update, so they must still describe the same recipient when that
     * reply arrives.
     */
    String contactType = null;
    String contactCode = null;
    String areaCode = null;
    String phoneNumber = null;
    String contactDetail;
    /**
     * Copies of the recipient data, taken in sendEnvio for recipients without a Yaap id just
     * before the confirmation activity opens. This class only writes them.
     */
    protected String myContactTypeForNoYaapuser = null;
    protected String myContactDetailForNoYaapuser = null;
    protected String myContactCodeForNoYaapuser = null;
    protected String myAreaCodeForNoYaapuser = null;
    protected String myPhoneNumberForNoYaapuser = null;
    /**
     * Last accepted fee reply. handleMessage also hands it to MoneyUtils.setResponse before
     * starting the confirmation activity.
     */
    Response myResponse = null;

    /**
     * Start state. Both big choice buttons are visible, enabled and unselected. The recipient
     * area, slider, custom amount button, presets and message are disabled, and the message text
     * is cleared. It is called at startup and after a successful operation result in onResume; it
     * reads myListButtonMoney, so that array must already be filled.
     */
    protected void modeAskOperation() {
        myButtonSolicitar.setVisibility(View.VISIBLE);
        myButtonEnviar.setVisibility(View.VISIBLE);
        myButtonEnviar.setEnabled(true);
        myButtonEnviar.setSelected(false);
        myButtonSolicitar.setSelected(false);
        myButtonSolicitar.setEnabled(true);
        myImageViewFlecha.setVisibility(View.INVISIBLE);
        setRecursiveEnabled(destinoLayout, false);
        myButtonOk.setEnabled(false);
        myButtonMoney4.setEnabled(false);
        myButtonMoney4Relleno.setEnabled(false);
        myButtonMoney4.setVisibility(View.VISIBLE);
        myButtonMoney4Relleno.setVisibility(View.GONE);
        myEditTextMensaje.setEnabled(false);
        myTextViewNumber.setVisibility(View.INVISIBLE);
        myTextViewName.setVisibility(View.INVISIBLE);
        myEditTextMensaje.setText("");
        resetMoneyButtons();
        for (int i = 0; i < myListButtonMoney.length; i++) {
            myListButtonMoney[i].setEnabled(false);
        }

    }

    /**
     * Switches every input of an operation together: the recipient area, all five amount buttons,
     * the message and the slider. setSelected(aEnabled) marks all amount buttons at once. Callers
     * such as onActivityResult and onMoneyClicked then unselect the presets they do not want
     * highlighted.
     */
    protected void modeOperating(boolean aEnabled) {
        setRecursiveEnabled(destinoLayout, aEnabled);
        myButtonMoney1.setEnabled(aEnabled);
        myButtonMoney2.setEnabled(aEnabled);
        myButtonMoney3.setEnabled(aEnabled);
        myButtonMoney4.setEnabled(aEnabled);
        myButtonMoney4Relleno.setEnabled(aEnabled);
        myButtonMoney1.setSelected(aEnabled);
        myButtonMoney2.setSelected(aEnabled);
        myButtonMoney3.setSelected(aEnabled);
        myButtonMoney4.setSelected(aEnabled);
        myButtonMoney4Relleno.setSelected(aEnabled);
        myEditTextMensaje.setEnabled(aEnabled);
        myButtonOk.setEnabled(aEnabled);

    }

    /**
     * Walks the tree depth-first, setting each leaf and then the group itself, so every view under
     * the group ends up in the same enabled state. Example: for outer > [image, inner > [text]],
     * the order is image, text, inner, outer.
     */
    private void setRecursiveEnabled(ViewGroup viewGroup, boolean aEnabled) {
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof ViewGroup) {
                setRecursiveEnabled((ViewGroup) child, aEnabled);
            } else {
                child.setEnabled(aEnabled);
            }
        }
        viewGroup.setEnabled(aEnabled);
    }

    /**
     * Request codes travel in Message.arg1 so that a reply can be matched to the call that caused
     * it. WHAT_PHOTO_ME_CHANGED is instead a what value that onUserImagedChanged posts locally.
     */
    private static final int WHAT_PHOTO_ME_CHANGED = 0;
    private static final int PETICION_SEND_MONEY_FEE = 1;
    private static final int PETICION_SEND_MONEY_DO = 2;
    private static final int PETICION_REQUEST_MONEY = 3;
    private static final int PETICION_UPDATE_CASHIN_TYPE_TO_SEND = 4;
    private static final int PETICION_GET_USER_INFO_AFTER_MODIFY_CASHIN_TYPE = 5;
    private static final int PETICION_SEND_MONEY_CONTACT_FEE = 6;

    /**
     * Receives the replies of every server call made here. MoneyUtils first does its generic
     * processing on each message, then the branches below are tried in order. A successful fee
     * reply opens confirmation, and the photo message refreshes the user's own avatar. A
     * successful send or request reply opens the success fragment, and any remaining what 1001
     * shows a communication error. Only non-1001 replies to the cash-in update or user-info calls
     * reach the retry branches.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MoneyUtils.getInstance().processGenericHandlerMessage(msg, this,
                    getActivity());
            // what 1000: respuesta correcta; 1001: error (puede traer respuesta valida)
            if ((msg.arg1 == PETICION_SEND_MONEY_FEE || msg.arg1 == PETICION_SEND_MONEY_CONTACT_FEE)
                    && (msg.what == 1000 || msg.what == 1001 && MoneyUtils
                            .getInstance().getCommMgr().isValidResponse(msg))) {
                // && binds tighter than ||, so this branch runs for what 1000, or for what 1001
                // when isValidResponse accepts the message. Fee replies from both the normal call
                // and the foundation call (PETICION_SEND_MONEY_CONTACT_FEE) end up here.
                MoneyUtils.getInstance().pushEventServerResponse("Send", "SlideToSend", true, msg);

                // The confirmation activity gets only the message as an extra. The reply itself is
                // passed on through MoneyUtils.setResponse.
                myResponse = (Response) msg.obj;
                Intent pantallaSolicitudEnvioOk = new Intent(getActivity(),
                        ActivityConfirmacionEnvioSolicitud.class);
                pantallaSolicitudEnvioOk.putExtra("EXTRA_MESSAGE",
                        myEditTextMensaje.getText().toString());
                MoneyUtils.getInstance().setResponse(myResponse);
                startActivityForResult(pantallaSolicitudEnvioOk,
                        ACTIVITY_RESULT_CONFIRMACION);

            } else if (msg.what == WHAT_PHOTO_ME_CHANGED) {
                // If no big image exists yet, the initials stay visible.
                if (MoneyUtils.getInstance().getMe().getImageBig() != null) {
                    myImageViewOrigin.setImageDrawable(MoneyUtils.getInstance()
                            .getMe().getImageBig());
                    myTextViewInitials.setVisibility(View.GONE);
                    myImageViewOrigin.setVisibility(View.VISIBLE);
                }
            } else if (msg.arg1 == PETICION_SEND_MONEY_DO
                    && (msg.what == 1000 || msg.what == 1001 && MoneyUtils
                            .getInstance().getCommMgr().isValidResponse(msg))) {

                // Enviamos a la pant de envio ok...
                startFragmentForResult(new FragmentEnvioSolicitudOk(),
                        ACTIVITY_RESULT_OPERACION_OK, null);
            } else if (msg.arg1 == PETICION_REQUEST_MONEY
                    && (msg.what == 1000 || msg.what == 1001 && MoneyUtils
                            .getInstance().getCommMgr().isValidResponse(msg))) {
                // A successful request reply leads to the same success fragment as a send. Its
                // result comes back through onResume with ACTIVITY_RESULT_OPERACION_OK.
                startFragmentForResult(new FragmentEnvioSolicitudOk(),
                        ACTIVITY_RESULT_OPERACION_OK, null);

            } else if (msg.what == 1001) {
                // Catches any 1001 not accepted above. That includes a 1001 reply to the cash-in
                // update, which therefore shows an error instead of retrying the send.
                MoneyUtils.getInstance().showErrorComm(msg, getActivity());
            } else if (msg.arg1 == PETICION_UPDATE_CASHIN_TYPE_TO_SEND) {
                // Tras cambiar el tipo de cashin, procesamos los datos del
                // usuario y repetimos el envio.
                MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
                // Repeats the fee request with the recipient fields kept from sendEnvio and the
                // current message text. The cash-in type argument is null here, while the first
                // call in sendEnvio passes getTypeCashIn.
                MoneyUtils
                        .getInstance()
                        .getCommMgr()
                        .sendMoneyFee(
                                new CoInfo(contactType, contactCode, areaCode,
                                        phoneNumber, contactDetail),
                                MoneyUtils.getInstance().getCurrentQuantity(),
                                null, null, myEditTextMensaje.getText()
                                        .toString(), myHandler,
                                PETICION_SEND_MONEY_FEE, getActivity(), null);
            } else if (msg.arg1 == PETICION_GET_USER_INFO_AFTER_MODIFY_CASHIN_TYPE) {
                // Same retry as the branch above, run after the user info has been processed.
                MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
                MoneyUtils
                        .getInstance()
                        .getCommMgr()
                        .sendMoneyFee(
                                new CoInfo(contactType, contactCode, areaCode,
                                        phoneNumber, contactDetail),
                                MoneyUtils.getInstance().getCurrentQuantity(),
                                null, null, myEditTextMensaje.getText()
                                        .toString(), myHandler,
                                PETICION_SEND_MONEY_FEE, getActivity(), null);
            } else {
                // Any other combination ends here, for example a reply to a known request code
                // whose what is neither 1000 nor 1001.
                MoneyUtils.getInstance().showErrorComm(msg, getActivity());
            }
        }
    };

    /**
     * When checkSingletonStatus fails, the method returns early and skips the options menu, coach
     * marks, title and clearFragmentIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // comprobamos el estado del singleton
        if (checkSingletonStatus() == false) {
            return;
        }

        setHasOptionsMenu(true);
        // Display Coach Marks.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Coach marks appear only once. The flag is written right after the overlay is launched,
        // so any later creation skips it.
        boolean cm_home_shown = prefs.getBoolean("COACH_MARK_HOME", false);
        if (!cm_home_shown) {
            MoneyUtils.getInstance().pushEventOpenScreen("Home-Coachmark");
            startActivity(
                    CoachMarkMain.getCallingIntent(getActivity(),
                            R.layout.home_coach_marks));
            prefs.edit().putBoolean("COACH_MARK_HOME", true).apply();
        }
        // onResume sets the same title again, because the fragment can come back without being
        // recreated.
        getActivity().getActionBar().setTitle(R.string.fragment_home);

        clearFragmentIntent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // ButterKnife.inject must run before any injected field is used below, because it is what
        // fills them.
        View view = inflater.inflate(R.layout.home, container, false);
        ButterKnife.inject(this, view);

        /*
         * Implementación de ShimmerText como tope home
         */
        shimmer = new Shimmer();
        // The sweep lasts 3 s and starts without delay. onSelectAction later cancels it and
        // restarts it with a direction.
        shimmer.setDuration(3000);
        shimmer.setStartDelay(0);
        shimmer.start(shimmerText);

        final BackgroundHelper backgroundHelper = new BackgroundHelper(
                getResources());
        // Backgrounds come in three sizes from one BackgroundHelper: big for the two choice
        // buttons, medium for the recipient area, and small for each of the five amount buttons.
        BackgroundHelper.setBackground(myButtonEnviar, backgroundHelper.getBigSelector());
        BackgroundHelper.setBackground(myButtonSolicitar, backgroundHelper.getBigSelector());
        BackgroundHelper.setBackground(destinoLayout, backgroundHelper.getMediumSelector());
        BackgroundHelper.setBackground(myButtonMoney1, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney2, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney3, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney4, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney4Relleno, backgroundHelper.getSmallSelector());

        return view;
    }

    /**
     * With no operation in progress, asks for confirmation before leaving through
     * getMainActivity().exit(). During an operation, back cancels exactly like the close button:
     * it logs the reason, then returns to the start.
     */
    @Override
    public void onBackPressed() {
        if (MoneyUtils.getInstance().getCurrentOperation()
                .equals(MoneyUtils.CURRENT_OPERATION.VOID)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.app_name))
                    .setMessage(
                            getActivity().getString(
                                    R.string.fragment_home_salir))
                    .setPositiveButton(
                            getActivity().getString(
                                    R.string.fragment_home_aceptar),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    getMainActivity().exit();
                                }
                            })
                    .setNegativeButton(
                            getActivity().getString(
                                    R.string.fragment_home_cancelar),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        } else {
            sendAnaliticsCancel();
            onUnselectAction();
        }
    }

    /**
     * Builds a three-part reason from the singleton. Example: recipients picked, amount 10 and a
     * blank message give "Contacts_OK/Amount_OK/Message_KO". A zero or negative amount puts
     * "KO_Money_" followed by the amount in the middle part. The message is trimmed, so a message
     * of only spaces counts as KO.
     */
    protected void sendAnaliticsCancel() {
        // Send analitics
        String reason = "";
        if (MoneyUtils.getInstance().getListPersonsOperation() != null
                && MoneyUtils.getInstance().getListPersonsOperation().size() > 0) {
            reason += "Contacts_OK";
        } else {
            reason += "Contacts_KO";
        }
        reason += "/";

        if (MoneyUtils.getInstance().getCurrentQuantity() > 0) {
            reason += "Amount_OK";
        } else {
            reason += "KO_Money_"
                    + MoneyUtils.getInstance().getCurrentQuantity();
        }
        reason += "/";

        if (MoneyUtils.getInstance().getMessageOperation().trim().length() > 0) {
            reason += "Message_OK";
        } else {
            reason += "Message_KO";
        }
        MoneyUtils.getInstance().pushEventCancel(getTagMgrScreenName(), reason);

    }

    /**
     * Reports the screen for the current operation, with both request kinds reported as "Request".
     * It then wires the listeners, draws the user's own avatar and enters start mode. When another
     * screen left a contact in getDetailContact, it goes straight to send or request for that
     * contact.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (MoneyUtils.getInstance().getCurrentOperation()
                .equals(CURRENT_OPERATION.VOID)) {
            MoneyUtils.getInstance().pushEventOpenScreen("Home");
        } else if (MoneyUtils.getInstance().getCurrentOperation()
                .equals(CURRENT_OPERATION.ENVIO)) {
            MoneyUtils.getInstance().pushEventOpenScreen("Send");
        } else if (MoneyUtils.getInstance().getCurrentOperation()
                .equals(CURRENT_OPERATION.SOLICITUD_1_1)
                || MoneyUtils.getInstance().getCurrentOperation()
                        .equals(CURRENT_OPERATION.SOLICITUD_1_N)) {
            MoneyUtils.getInstance().pushEventOpenScreen("Request");
        }

        myEditTextMensaje
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView aTextView,
                            int aActionId, KeyEvent aEvent) {
                        // Logs the length of the message under "Send-messageSelection" or
                        // "Request-messageSelection"; any operation other than ENVIO counts as
                        // Request. Returning false leaves the editor action to the default
                        // handling.
                        String screenName = "-messageSelection";
                        if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {
                            screenName = "Send" + screenName;
                        } else {
                            screenName = "Request" + screenName;
                        }
                        MoneyUtils.getInstance().pushEvent(
                                MoneyUtils.TAG_MANAGER_EVENT.okMessageSelection,
                                MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
                                screenName,
                                MoneyUtils.TAG_MANAGER_KEYS.value.name(),
                                aTextView.getText().length());
                        return false;
                    }
                });

        // Converts a 3 dp ring thickness to pixels, rounding to nearest. Example: density 2.0
        // gives 3*2+0.5 = 6.5, cast to 6; density 1.5 gives 5.0, which stays 5.
        final float scale = getResources().getDisplayMetrics().density;
        int grosorBorde = (int) (3.0f * scale + 0.5f);
        myImageViewOrigin.setRing(grosorBorde);
        myImageViewDestino.setRing(grosorBorde);

        // The array is filled here, before modeAskOperation and onEnviar further down need it.
        myListButtonMoney[0] = myButtonMoney1;
        myListButtonMoney[1] = myButtonMoney2;
        myListButtonMoney[2] = myButtonMoney3;
        myButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonOk(v);
            }
        });
        destinoLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks on the recipient area do nothing while modeAskOperation or
                // modeOperating(false) has disabled it.
                if (v.isEnabled()) {
                    onDestinoSelected();
                }
            }
        });

        myButtonMoney1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each preset click passes its array index to onMoneyClicked, which turns it into
                // an amount.
                if (v.isEnabled()) {
                    onMoneyClicked(0);
                }

            }
        });

        myButtonMoney2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    onMoneyClicked(1);
                }

            }
        });

        myButtonMoney3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    onMoneyClicked(2);
                }
            }
        });

        myButtonMoney4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    onMoneyClicked(3); // Nos reposicionamos en el violeta, no
                                       // importa si tiene relleno o no.
                }
            }
        });

        myButtonMoney4Relleno.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    onMoneyClicked(3); // Nos reposicionamos en el violeta, no
                                       // importa si tiene relleno o no.
                }
            }
        });
        myButtonEnviar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both big buttons only switch mode. The amount, message and recipients are reset
                // by onEnviar and onSolicitar themselves.
                onEnviar();
            }
        });
        myButtonSolicitar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSolicitar();
            }
        });
        myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName());

        MoneyUtils.getInstance().checkUserImageIsReady();

        // Shows either the big photo or the initials, never both, and handleMessage swaps to the
        // photo once it arrives.
        if (MoneyUtils.getInstance().getMe().getImageBig() != null) {
            myImageViewOrigin.setImageDrawable(MoneyUtils.getInstance().getMe()
                    .getImageBig());
            myImageViewOrigin.setVisibility(View.VISIBLE);
            myTextViewInitials.setVisibility(View.GONE);
        } else {
            MoneyUtils.getInitials(MoneyUtils.getInstance().getMe());
            myTextViewInitials.setText(MoneyUtils.getInitials(MoneyUtils
                    .getInstance().getMe()));
            myImageViewOrigin.setVisibility(View.GONE);
            myTextViewInitials.setVisibility(View.VISIBLE);
        }

        // onEnviar and onSolicitar clear the recipient list, so the preset contact must be added
        // after them. It is then removed from the singleton so that a later recreation starts
        // normally. For any other current operation, the UI stays in start mode but the contact
        // still becomes the recipient.
        if (MoneyUtils.getInstance().getDetailContact() != null) {
            modeAskOperation();
            if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {
                onEnviar();
            } else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_1) {
                onSolicitar();
            }
            MoneyUtils.getInstance().getListPersonsOperation().clear();
            MoneyUtils.getInstance().getListPersonsOperation()
                    .add(MoneyUtils.getInstance().getDetailContact());
            MoneyUtils.getInstance().setDetailContact(null);
            showTargetUserPhoto();
        } else {
            modeAskOperation();
        }
    }

    /**
     * Maps the first recipient to a contact type and code for the server, then either requests the
     * fee or, when the funds cannot cover it, offers to add a card or to switch cash-in to
     * automatic. Branch order matters: a Yaap id wins over the social or agenda type, and for
     * agenda contacts an email wins over a phone number. It reads only index 0, so the list must
     * not be empty; onButtonOk checks this first.
     */
    protected void sendEnvio() {

        Person destinatario = MoneyUtils.getInstance().getListPersonsOperation().get(0);
        contactCode = null;
        areaCode = null;
        phoneNumber = null;
        if (destinatario.getIdYaap() != null) {
            contactType = "YAAP";
            contactCode = destinatario.getIdYaap();
        } else if (destinatario.getType() == Person.TYPE.FACEBOOK) {
            contactType = "FACEBOOK";
            contactCode = destinatario.getIdSocialFB();
        } else if (destinatario.getType() == Person.TYPE.TWITTER) {
            contactType = "TWITTER";
            contactCode = destinatario.getIdSocialTW();
        } else if (destinatario.getType() == Person.TYPE.AGENDA
                && destinatario.getListEmail().size() > 0) {
            contactType = "EMAIL";
            contactCode = destinatario.getEmail();
        } else if (destinatario.getType() == Person.TYPE.AGENDA
                && destinatario.getListPhoneNumber().size() > 0) {
            // phoneNumber and areaCode are assigned only in this branch; other contact types
            // send them empty.
            contactType = "PHONE";
            phoneNumber = destinatario.getListPhoneNumber().get(0);
            areaCode = "+34";
        }

        // contactDetail is always the recipient's display name, whichever contact type was chosen.
        contactDetail = destinatario.getName();

        // The send goes ahead if the balance covers the amount, or if there is at least one card
        // and the cash-in type is not "N". Example: balance 3, amount 10, one card and type "T"
        // goes ahead. The same with type "N" falls to the recharge dialog, and no cards with
        // balance 3 falls to the add-card dialog.
        if (destinatario.getIdYaap() != null) {
            if (MoneyUtils.getInstance().getUserInfo().getBalance() >= MoneyUtils
                    .getInstance().getCurrentQuantity()
                    || (MoneyUtils.getInstance().getUserInfo()
                            .getAccBasicInfo().length > 0 && !MoneyUtils
                            .getInstance().getUserInfo().getTypeCashIn()
                            .equalsIgnoreCase("N"))) {

                // FOUNDATION recipients use a separate fee call keyed by the numeric Yaap id.
                // Integer.parseInt throws NumberFormatException if that id is not a plain integer.
                // The reply comes back as PETICION_SEND_MONEY_CONTACT_FEE, which handleMessage
                // treats like a normal fee reply.
                if (destinatario.getExtension().equals(Person.EXTENSION.FOUNDATION)) {
                    MoneyUtils.getInstance().getCommMgr()
                            .sendMoneyContactFee(Integer.parseInt(destinatario.getIdYaap()), MoneyUtils.getInstance().getCurrentQuantity(),
                                    myEditTextMensaje.getText().toString(), myHandler,
                                    PETICION_SEND_MONEY_CONTACT_FEE, getActivity(), null);
                } else {
                    MoneyUtils.getInstance().pushEventButtonClick("Send",
                            "slideToSend");
                    MoneyUtils
                            .getInstance()
                            .getCommMgr()
                            .sendMoneyFee(
                                    new CoInfo(contactType, contactCode, areaCode,
                                            phoneNumber, contactDetail),
                                    MoneyUtils.getInstance().getCurrentQuantity(),
                                    MoneyUtils.getInstance().getUserInfo()
                                            .getTypeCashIn(), null,
                                    myEditTextMensaje.getText().toString(), myHandler,
                                    PETICION_SEND_MONEY_FEE, getActivity(), null);
                }

            } else if (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length == 0) {

                new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.app_name))
                        .setMessage(
                                getActivity().getString(
                                        R.string.fragment_home_aniadir_tarjeta))
                        .setPositiveButton(
                                getActivity().getString(R.string.si),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // onActivityResult has no branch for
                                        // ACTIVITY_RESULT_AGREGAR_TARJETA, so after a card is
                                        // added the user has to slide again to send.
                                        startActivityForResult(new Intent(
                                                getActivity(),
                                                ActivityNuevaTarjeta.class),
                                                ACTIVITY_RESULT_AGREGAR_TARJETA);
                                    }
                                })
                        .setNegativeButton(
                                getActivity().getString(R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                }).show();
            } else if (MoneyUtils.getInstance().getUserInfo().getTypeCashIn()
                    .equalsIgnoreCase("N")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.app_name))
                        .setMessage(
                                getActivity()
                                        .getString(
                                                R.string.fragment_home_recarga_automatica))
                        .setPositiveButton(
                                getActivity().getString(R.string.si),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // Only the cash-in type argument is set, to "T". The reply
                                        // arrives as PETICION_UPDATE_CASHIN_TYPE_TO_SEND, and
                                        // handleMessage then repeats the fee request from the
                                        // stored recipient fields.
                                        MoneyUtils
                                                .getInstance()
                                                .getCommMgr()
                                                .updateUserInfo(
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        "T",
                                                        null,
                                                        null,
                                                        myHandler,
                                                        PETICION_UPDATE_CASHIN_TYPE_TO_SEND,
                                                        getActivity(), null);

                                    }
                                })
                        .setNegativeButton(
                                getActivity().getString(R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                    }
                                }).show();
            }
        } else {
            // Recipients without a Yaap id skip the fee request. Their contact data is copied to
            // the NoYaapuser fields and confirmation opens directly with only the message. An OK
            // result from it ends the operation in onActivityResult.
            myContactTypeForNoYaapuser = contactType;
            myContactCodeForNoYaapuser = contactCode;
            myAreaCodeForNoYaapuser = areaCode;
            myPhoneNumberForNoYaapuser = phoneNumber;
            myContactDetailForNoYaapuser = contactDetail;
            Intent pantallaSolicitudEnvioOk = new Intent(getActivity(),
                    ActivityConfirmacionEnvioSolicitud.class);
            pantallaSolicitudEnvioOk.putExtra("EXTRA_MESSAGE",
                    myEditTextMensaje.getText().toString());
            startActivityForResult(pantallaSolicitudEnvioOk,
                    ACTIVITY_RESULT_CONFIRMACION);
        }

    }

    /**
     * Any operation other than ENVIO, including VOID, gives "Request".
     */
    protected String getTagMgrScreenName() {
        String retorno;
        if (MoneyUtils.getInstance().getCurrentOperation()
                .equals(MoneyUtils.CURRENT_OPERATION.ENVIO)) {
            retorno = "Send";
        } else {
            retorno = "Request";
        }
        return retorno;

    }

    /**
     * Stores the message in the singleton, then validates in order: at least one recipient, a
     * non-zero amount, a non-blank message. The first failure shows its popup and stops. A send
     * with no cards and zero balance is refused before sendEnvio. A request opens confirmation
     * directly, with no server call from here. With operation VOID, nothing happens after
     * validation.
     */
    protected void onButtonOk(View v) {
        MoneyUtils.getInstance().setMessageOperation(
                myEditTextMensaje.getText().toString());
        if (MoneyUtils.getInstance().getListPersonsOperation().size() == 0) {
            showPopup(getString(R.string.activity_home_error_no_gente));
        } else if (MoneyUtils.getInstance().getCurrentQuantity() == 0.0) {
            showPopup(getString(R.string.activity_home_error_no_importe));
        } else if (MoneyUtils.getInstance().getMessageOperation().trim()
                .length() == 0) {
            showPopup(getString(R.string.activity_home_error_no_mensaje));
        } else if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {

            if (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length == 0
                    && MoneyUtils.getInstance().getUserInfo().getBalance() == 0) {
                showPopup(getString(
                        R.string.fragment_home_envio_no_tarjetas_ni_saldo));
            } else {
                sendEnvio();
            }
        } else // Operacion=SOLICITUD
        if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_1
                || MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.SOLICITUD_1_N) {
            MoneyUtils.getInstance().pushEventButtonClick("Request",
                    "slideToSend");
            Intent pantallaSolicitudEnvioOk = new Intent(getActivity(),
                    ActivityConfirmacionEnvioSolicitud.class);
            startActivityForResult(pantallaSolicitudEnvioOk,
                    ACTIVITY_RESULT_CONFIRMACION);
        }

    }

    protected void onDestinoSelected() {
        // Selecting and enabling happen before the picker opens, so the area already looks chosen
        // when the user returns.
        destinoLayout.setSelected(true);

        setRecursiveEnabled(destinoLayout, true);
        // A send picks exactly one contact (PICK_ONE in the intent), while a request opens
        // FragmentContactosSolicitud. Both results come back through onResume, not
        // onActivityResult.
        if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {
            Intent intentOut = new Intent(getActivity(),
                    FragmentContactos.class);
            intentOut.putExtra("EXTRA_MODE_PICKER",
                    FragmentContactos.MODE_PICKER.PICK_ONE);

            startFragmentForResult(new FragmentContactos(),
                    ACTIVITY_RESULT_PICK_CONTACT_SEND, intentOut);
        } else { // Solicitud
            startFragmentForResult(new FragmentContactosSolicitud(),
                    ACTIVITY_RESULT_PICK_CONTACT_REQUEST);
        }
    }

    /**
     * Unselects only the three presets; the custom buttons are left as they are.
     */
    protected void resetMoneyButtons() {
        for (int i = 0; i < myListButtonMoney.length; i++) {
            myListButtonMoney[i].setSelected(false);
        }
    }

    /**
     * Index 0 to 2 checks that preset and sets the amount to 5, 10 or 15. Index 3 selects the
     * custom button, keeps the filled look when an amount is already set, and opens
     * ActivityImporte, whose result sets the amount in onActivityResult. Any other index, such as
     * the 10 used by onUnselectAction, unchecks all presets, shows the plain custom button and
     * leaves the amount unchanged.
     */
    protected void onMoneyClicked(int aIndex) {
        desactivarBotones(aIndex);

        myButtonMoney4Relleno.setSelected(false);
        myButtonMoney4.setSelected(false);
        if (aIndex == 3) {
            myButtonMoney4.setSelected(true);

            if (MoneyUtils.getInstance().getCurrentQuantity() > 0.0) {
                myButtonMoney4Relleno.setSelected(true);
                myButtonMoney4Relleno.setChecked(true);
            }
            startActivityForResult(new Intent(getActivity(),
                    ActivityImporte.class), ACTIVITY_RESULT_QUANTITY); // Elegir
                                                                       // cantidad
        } else {
            // se muestra el boton 4 sin relleno
            myButtonMoney4Relleno.setChecked(false);
            myButtonMoney4Relleno.setVisibility(View.GONE);
            myButtonMoney4.setVisibility(View.VISIBLE);
        }
        if (aIndex == 0) {
            MoneyUtils.getInstance().setCurrentQuantity(5);
        } else if (aIndex == 1) {
            MoneyUtils.getInstance().setCurrentQuantity(10);
        } else if (aIndex == 2) {
            MoneyUtils.getInstance().setCurrentQuantity(15);
        }
    }

    /**
     * Checks only the preset at aIndex, unchecks the rest, and unselects all three. An index
     * outside 0 to 2, for example 3, leaves all three unchecked.
     */
    public void desactivarBotones(int aIndex) {
        for (int i = 0; i < myListButtonMoney.length; i++) {
            if (i == aIndex) {
                myListButtonMoney[i].setChecked(true);
            } else {
                myListButtonMoney[i].setChecked(false);
            }
            myListButtonMoney[i].setSelected(false);
        }
    }

    /**
     * Starts a one-to-one request with a cleared amount, message and recipient list before the UI
     * switches. onSelectAction(false) draws it as a request.
     */
    protected void onSolicitar() {

        MoneyUtils.getInstance().pushEventOpenScreen("Request");
        MoneyUtils.getInstance().setCurrentOperation(
                CURRENT_OPERATION.SOLICITUD_1_1);
        MoneyUtils.getInstance().setCurrentQuantity(0.0);
        MoneyUtils.getInstance().setMessageOperation("");
        MoneyUtils.getInstance().getListPersonsOperation().clear();
        onSelectAction(false);

    }

    /**
     * Same reset as onSolicitar, but for a send; onSelectAction(true) draws it as a send.
     */
    protected void onEnviar() {
        MoneyUtils.getInstance().pushEventOpenScreen("Send");
        MoneyUtils.getInstance().setCurrentOperation(CURRENT_OPERATION.ENVIO);
        MoneyUtils.getInstance().getListPersonsOperation().clear();
        MoneyUtils.getInstance().setCurrentQuantity(0.0);
        MoneyUtils.getInstance().setMessageOperation("");

        onSelectAction(true);
    }

    /**
     * Swaps the two big buttons for the small pair. The chosen one shows the operation icon and
     * loses its click handler; the other becomes a close button that cancels the operation. The
     * shimmer is cancelled before its direction changes and is then restarted. Finally
     * modeOperating(true) enables every input.
     */
    private void onSelectAction(boolean isEnvio) {

        myButtonEnviar.setVisibility(View.GONE);
        myButtonSolicitar.setVisibility(View.GONE);
        myButtonEnviar2.setVisibility(View.VISIBLE);
        myButtonSolicitar2.setVisibility(View.VISIBLE);

        int bounds = getResources().getDimensionPixelSize(R.dimen.seek_width);
        int image;
        ImageButton toButton;
        ImageButton fromButton;
        int rotation;
        int stringResource;
        int offsetLeft;
        int offsetRight;

        if (isEnvio) {
            image = R.drawable.ic_home_send;
            toButton = myButtonEnviar2;
            fromButton = myButtonSolicitar2;
            rotation = 0;
            stringResource = R.string.fragment_home_desliza_enviar;
            // Pads the hint text by seek_width on the side where the slide starts: on the left for
            // a send, on the right for a request. The arrow points right (0°) for a send and left
            // (180°) for a request.
            offsetLeft = bounds;
            offsetRight = 0;
        } else {
            image = R.drawable.ic_home_claim;
            toButton = myButtonSolicitar2;
            fromButton = myButtonEnviar2;
            rotation = 180;
            stringResource = R.string.fragment_home_desliza;
            offsetLeft = 0;
            offsetRight = bounds;
        }

        toButton.setOnClickListener(null);
        fromButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAnaliticsCancel();
                onUnselectAction();
            }
        });
        changeBackgroundAndImage(toButton, R.drawable.bg_main_me, image);
        changeBackgroundAndImage(fromButton, R.drawable.bg_home_close,
                R.drawable.ic_home_close);

        myImageViewFlecha.setRotation(rotation);
        myImageViewFlecha.setVisibility(View.VISIBLE);

        shimmerText.setText(stringResource);
        shimmerText.setPadding(offsetLeft, 0, offsetRight, 0);

        buttonLayout.setVisibility(View.VISIBLE);
        // The slider's direction follows the operation, matching the arrow and the shimmer
        // direction.
        myButtonOk.setToRight(isEnvio);

        shimmer.cancel();
        shimmer.setDirection(isEnvio
                ? Shimmer.ANIMATION_DIRECTION_LTR
                : Shimmer.ANIMATION_DIRECTION_RTL);
        shimmer.start(shimmerText);
        modeOperating(true);
    }

    /**
     * Returns to start mode and resets the operation to VOID, amount 0 and an empty message text.
     * The singleton's recipient list is not cleared here; onEnviar and onSolicitar clear it on the
     * next start. onMoneyClicked(10) matches no preset, so it unchecks all of them and leaves the
     * amount at 0.
     */
    private void onUnselectAction() {
        myButtonEnviar.setVisibility(View.VISIBLE);
        myButtonSolicitar.setVisibility(View.VISIBLE);
        myButtonEnviar2.setVisibility(View.GONE);
        myButtonSolicitar2.setVisibility(View.GONE);
        myImageViewFlecha.setVisibility(View.INVISIBLE);
        buttonLayout.setVisibility(View.GONE);
        modeOperating(false);

        destinoLayout.setSelected(false);
        myImageViewDestino.setVisibility(View.GONE);
        myTextViewNumber.setVisibility(View.GONE);
        myTextViewName.setVisibility(View.GONE);
        defaultDestino.setVisibility(View.VISIBLE);
        myEditTextMensaje.setText("");
        MoneyUtils.getInstance().setCurrentOperation(CURRENT_OPERATION.VOID);
        myButtonMoney4.setVisibility(View.VISIBLE);
        myButtonMoney4Relleno.setVisibility(View.GONE);
        MoneyUtils.getInstance().setCurrentQuantity(0.0);
        onMoneyClicked(10);
    }

    private void changeBackgroundAndImage(ImageButton view, int background, int image) {
        view.setBackgroundResource(background);
        view.setImageResource(image);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Request codes for startActivityForResult and startFragmentForResult. Results for the
     * pick-contact and operation-ok codes are read in onResume; confirmation and quantity results
     * arrive in onActivityResult.
     */
    private static final int ACTIVITY_RESULT_PICK_CONTACT_SEND = 0;
    private static final int ACTIVITY_RESULT_QUANTITY = 1;
    private static final int ACTIVITY_RESULT_CONFIRMACION = 2;
    private static final int ACTIVITY_RESULT_OPERACION_OK = 3;
    private static final int ACTIVITY_RESULT_PICK_CONTACT_REQUEST = 4;
    private static final int ACTIVITY_RESULT_AGREGAR_TARJETA = 5;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmation OK ends the operation. A quantity OK shows the filled custom button with
        // the amount and stores it; EXTRA_QUANTITY defaults to 0 when absent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITY_RESULT_CONFIRMACION) {
                onUnselectAction();
            } else if (requestCode == ACTIVITY_RESULT_QUANTITY) {

                myButtonMoney4.setVisibility(View.GONE);
                myButtonMoney4Relleno.setVisibility(View.VISIBLE);
                modeOperating(true);
                myButtonMoney4Relleno.setChecked(true);
                // modeOperating(true) selected every amount button, so this loop unselects the
                // presets again and leaves only the custom buttons selected.
                for (int i = 0; i < myListButtonMoney.length; i++) {
                    myListButtonMoney[i].setSelected(false);
                }
                double quantity = data.getDoubleExtra(
                        "EXTRA_QUANTITY", 0);
                MoneyUtils.getInstance().setCurrentQuantity(
                        quantity);
                // The label is the amount formatted by MoneyUtils.formatDoubleToStringButton with
                // "€" appended, the same format updateButtonStatus uses.
                myButtonMoney4Relleno.setText(MoneyUtils.formatDoubleToStringButton(quantity) + "€");
                showTargetUserPhoto();

            }
        } else if (requestCode == ACTIVITY_RESULT_QUANTITY) {
            // A cancelled amount entry: onMoneyClicked(3) had already moved the check to the
            // custom button, so the previous amount is redrawn from the singleton.
            updateButtonStatus();

        }

    }

    /**
     * Draws the recipient area from the singleton's list. One person shows a photo (state 0) or
     * initials (state 1); several people show their count (state 2); an empty list changes
     * nothing. For one person, an uploaded Yaap photo wins. Otherwise the type decides: social
     * types start a download into myImageViewDestino when no photo is ready, and agenda or
     * foundation contacts without an image show initials.
     */
    private void showTargetUserPhoto() {
        // 0: imagen, 1: iniciales, 2: numero de contactos
        int state = 1;
        if (!MoneyUtils.getInstance().getListPersonsOperation().isEmpty()) {
            if (MoneyUtils.getInstance().getListPersonsOperation().size() == 1) {
                myTextViewNumber.setVisibility(View.INVISIBLE);
                myTextViewName.setVisibility(View.INVISIBLE);
                Person p = MoneyUtils.getInstance().getListPersonsOperation()
                        .get(0);
                if (p != null) {
                    if (p.isYaapBigPhotoDownloaded()) {
                        myImageViewDestino.setImageDrawable(p
                                .getImageYaapUploadedBig());
                        state = 0;
                    } else if (p.getType() == Person.TYPE.FACEBOOK) {

                        if (p.isYaapBigPhotoDownloaded()) {
                            myImageViewDestino.setImageDrawable(p
                                    .getImageYaapUploadedBig());
                        } else if (p.isBigPhotoDownloaded()) {
                            myImageViewDestino.setImageDrawable(p.getImageBig());
                        } else {
                            p.downloadFBBigImage(myImageViewDestino);
                        }
                        state = 0;
                    } else if (p.getType() == Person.TYPE.AGENDA) {

                        if (p.isYaapBigPhotoDownloaded()) {
                            myImageViewDestino.setImageDrawable(p
                                    .getImageYaapUploadedBig());
                            state = 0;
                        } else if (p.getImageBig() != null) {
                            myImageViewDestino.setImageDrawable(p.getImageBig());
                            state = 0;
                        } else {
                            // Initials go into myTextViewName, which state 1 makes visible.
                            myTextViewName.setText(MoneyUtils.getInitials(p));
                            state = 1;
                        }

                    } else if (p.getType() == Person.TYPE.TWITTER) {
                        if (p.isYaapBigPhotoDownloaded()) {
                            myImageViewDestino.setImageDrawable(p
                                    .getImageYaapUploadedBig());
                        } else {
                            p.downloadTWBigImage(myImageViewDestino);
                        }

                        state = 0;
                    } else if (p.getExtension().equals(Person.EXTENSION.FOUNDATION)) {

                        if (p.getImageBig() != null) {
                            myImageViewDestino.setImageDrawable(p.getImageBig());
                            state = 0;
                        } else {
                            myTextViewName.setText(MoneyUtils.getInitials(p));
                            state = 1;
                        }

                    }

                }
            } else if (MoneyUtils.getInstance().getListPersonsOperation()
                    .size() > 1) {
                // Example: three recipients show "3".
                myTextViewNumber.setText(""
                        + MoneyUtils.getInstance().getListPersonsOperation()
                                .size());
                state = 2;
            }
            if (state == 0) {
                myImageViewDestino.setVisibility(View.VISIBLE);
                myTextViewNumber.setVisibility(View.GONE);
                myTextViewName.setVisibility(View.GONE);
            } else if (state == 1) {
                myImageViewDestino.setVisibility(View.GONE);
                myTextViewName.setVisibility(View.VISIBLE);
                myTextViewNumber.setVisibility(View.GONE);
            } else if (state == 2) {
                myImageViewDestino.setVisibility(View.GONE);
                myTextViewName.setVisibility(View.GONE);
                myTextViewNumber.setVisibility(View.VISIBLE);
            } else {
                throw new RuntimeException("wtf?");
            }
            // Any non-empty list hides the default placeholder and marks the area as selected.
            defaultDestino.setVisibility(View.GONE);
            destinoLayout.setSelected(true);
        }
    }

    /**
     * Handles the results of fragments started with startFragmentForResult, read through the
     * inherited onResumeResult and getResult. A picked contact replaces the list during a send,
     * because a send has one recipient; otherwise it is appended unless an equal contact is
     * already there. After any result, updateButtonStatus redraws the operating mode, and a
     * cancelled result then returns to the start through onUnselectAction.
     */
    @Override
    public void onResume() {
        super.onResume();
        // comprobamos el estado del singleton
        if (checkSingletonStatus() == false) {
            return;
        }

        // The title is set again on every resume, as in onCreate.
        getActivity().getActionBar().setTitle(R.string.fragment_home);
        if (onResumeResult() == true) {
            if (getResult() != null
                    && getRequestCode() == ACTIVITY_RESULT_PICK_CONTACT_SEND
                    && getResultCode() == Activity.RESULT_OK) {
                Person c = (Person) getResult().getSerializableExtra("RET_CONTACT");
                if (!MoneyUtils.getInstance().getListPersonsOperation().contains(c)) {
                    if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {
                        MoneyUtils.getInstance().getListPersonsOperation().clear();
                    }
                    MoneyUtils.getInstance().getListPersonsOperation().add(c);
                }
                showTargetUserPhoto();
            } else if (getResult() != null
                    && getRequestCode() == ACTIVITY_RESULT_OPERACION_OK) {
                MoneyUtils.getInstance().setCurrentOperation(
                        CURRENT_OPERATION.VOID);
                modeAskOperation();

            } else if (getResult() != null
                    && getRequestCode() == ACTIVITY_RESULT_PICK_CONTACT_REQUEST // Resultado
                                                                                // de
                                                                                // FragmentContactosSolicitud
                    && getResultCode() == Activity.RESULT_OK) {
                showTargetUserPhoto();
            }
            updateButtonStatus();
            if (getResultCode() == Activity.RESULT_CANCELED) {
                onUnselectAction();
            }
        }
    }

    /**
     * Redraws the operating UI from the singleton; any operation other than ENVIO is drawn as a
     * request. Amounts are compared exactly: 5, 10 and 15 re-check their preset through
     * onMoneyClicked, 0 shows the plain custom button, and anything else, such as 7.5, shows the
     * filled button with the formatted amount and unchecks all presets through
     * desactivarBotones(3).
     */
    private void updateButtonStatus() {
        modeOperating(true);
        if (MoneyUtils.getInstance().getCurrentOperation() == CURRENT_OPERATION.ENVIO) {
            onSelectAction(true);
        } else {
            onSelectAction(false);
        }
        if (MoneyUtils.getInstance().getCurrentQuantity() == 5) {
            onMoneyClicked(0);
        } else if (MoneyUtils.getInstance().getCurrentQuantity() == 10) {
            onMoneyClicked(1);
        } else if (MoneyUtils.getInstance().getCurrentQuantity() == 15) {
            onMoneyClicked(2);
        } else if (MoneyUtils.getInstance().getCurrentQuantity() == 0) {
            myButtonMoney4.setVisibility(View.VISIBLE);
            myButtonMoney4Relleno.setVisibility(View.GONE);
        } else {
            myButtonMoney4.setVisibility(View.GONE);
            myButtonMoney4Relleno.setVisibility(View.VISIBLE);
            myButtonMoney4Relleno.setText(MoneyUtils.formatDoubleToStringButton(
                    MoneyUtils.getInstance().getCurrentQuantity())
                    + "€");
            desactivarBotones(3);
        }
    }

    /**
     * Once the session is open, it logs the expiry date and then fires two asynchronous Graph
     * requests. One fetches the user, which is passed to showUserInfo. The other fetches the
     * friend list, and its callback logs the list size and the time elapsed since inicio.
     */
    private void onSessionStateChange(final Session session, SessionState state,
            Exception exception) {
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");

            Date d = session.getExpirationDate();
            DateFormat f = SimpleDateFormat.getDateInstance();
            String date = f.format(d);
            Log.d("TAG", date);

            Request request = Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        // callback after Graph API response with user object
                        @Override
                        public void onCompleted(GraphUser user,
                                com.facebook.Response response) {

                            showUserInfo(user);

                        }
                    });
            request.executeAsync();

            Request friendsRequest =
                    Request.newMyFriendsRequest(session,
                            new Request.GraphUserListCallback() {

                                @Override
                                public void onCompleted(
                                        List<GraphUser> users,
                                        com.facebook.Response response) {

                                    end = System.currentTimeMillis();
                                    Log.d("TAG",
                                            "LIST RECEIVED:" + users.size() + " en " + (end - inicio) / 1000 + "ms");
                                }
                            });
            // inicio is set just before executeAsync, so end - inicio in the callback covers the
            // whole friend request.
            inicio = System.currentTimeMillis();
            friendsRequest.executeAsync();
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }

    /**
     * Millisecond timestamps from System.currentTimeMillis, used only to time the friend-list
     * request.
     */
    long inicio;
    long end;

    private void showUserInfo(GraphUser user) {
    }

    /**
     * Posts WHAT_PHOTO_ME_CHANGED instead of touching views here, so the avatar update runs on
     * myHandler's thread. handleMessage then swaps the initials for the big image.
     */
    @Override
    public void onUserImagedChanged() {
        super.onUserImagedChanged();
        myHandler.sendEmptyMessage(WHAT_PHOTO_ME_CHANGED);
    }

}
