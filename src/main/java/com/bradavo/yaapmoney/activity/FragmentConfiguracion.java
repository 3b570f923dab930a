/*
 * Drives the account settings screen, split across two action-bar tabs: a wallet page (cards,
 * automatic top-up, bank account, limit increase, automatic cash-out) and a settings page (push,
 * invite, tutorial, help, social networks, blocked users). onActivityCreated finds the views,
 * attaches listeners, fills the switches from the shared MoneyUtils user info and groups the views
 * per tab; onResume builds the tabs and onTabSelected shows one group and hides the other. A
 * switch change sends a request through the comm manager, tagged with a request code; myHandler
 * receives the reply, reloads user info and sets the switches again. The
 * changeSwithProgrammatically flag is raised around every such programmatic setChecked so the
 * listeners do not send the value straight back to the server.
 */
package com.bradavo.yaapmoney.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.IFBListener;
import com.bradavo.yaapmoney.ITWListener;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.utils.CardPagerAdapter;
import com.bradavo.yaapmoney.widgets.TitleText;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Listens to action-bar tab events and to the Facebook and Twitter callbacks that MoneyUtils
 * delivers while this fragment is registered.
 */
public class FragmentConfiguracion extends AbstractFragment implements ActionBar.TabListener,IFBListener,ITWListener {

    /**
     * The tab tags also serve as tab indexes: onResume calls getTabAt(currentTab), so the wallet
     * tab must be added first and the settings tab second.
     */
    public static final int TAG_TAB_CARTERA               = 0;
    public static final int TAG_TAB_AJUSTES               = 1;
    /**
     * Request code for the Twitter login activity. It shares onActivityResult's code space with
     * the ACTIVITY_* codes, so it must stay distinct from 0 to 6.
     */
    public static final int RESULT_TW                     = 7;
    /**
     * Request codes travel in msg.arg1 of replies to myHandler and choose what the handler does
     * with a successful response.
     */
    private static final int REQUEST_GET_USER_INFO        = 0;
    private static final int REQUEST_UPDATE               = 1;
    private static final int REQUEST_SET_BANK_ACCOUNT     = 2;
    private static final int REQUEST_REMOVE_SN_USER       = 3;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int ACTIVITY_RESULT_AGREGAR_TARJETA       = 1;
    private static final int ACTIVITY_RESULT_EDITAR_TARJETA       = 2;
    private static final int ACTIVITY_RESULT_AUMENTAR_LIMITE_SVA       = 0;
    private static final int ACTIVITY_RETURN_ABOUT       = 3;
    private static final int ACTIVITY_RETURN_HELP       = 4;
    private static final int ACTIVITY_RETURN_BANK_ACCOUNT       = 5;
    private static final int ACTIVITY_RETURN_BLOCKED_USERS       = 6;
    private ViewPager cardPager;
    private CirclePageIndicator indicator;

    Switch        mySwitchRecargaAutomatica;
    Switch        mySwitchRecargaTotal;
    /**
     * Raised while code rather than the user sets a switch; the onChanged* methods return without
     * sending anything while it is true.
     */
    boolean       changeSwithProgrammatically = false;
    TextView      myTextViewRecargaTotal;
    TitleText myTitleTextRecargasParaPagos,myTitleTextMisTarjetas,myTitleTextOtros,myTitleTextNotificaciones,
              myTitleTextMiCuentaBancaria,myTitleTextLimite,myTitleTextRedesSociales, myTitleTextBloqueados;
    TextView  myTextViewCuenta,myTextViewAumentar, myTextViewTutorial, myTextViewAyuda, myTextViewBloqueados,
              myTextViewAgregarTarjeta, myTextViewVersion, myTextViewSeleccionarTarjetaPorDefecto,
              myTextViewInvitar, myTextViewModificarCuenta,myTextViewTuCuentaActual,myTextViewRetiradaAutomatica, myTextViewInfoRetiradaAutomatica;
    Switch          mySwitchPush,mySwitchFB,mySwitchTW,mySwitchRetiradaAutomatica;
    /**
     * Tag of the last selected tab, kept so onResume can select it again after onPause has removed
     * all tabs.
     */
    int myCurrentTabSelected = 0;

    /**
     * Action-bar navigation mode saved in onResume and restored in onPause, so the host activity
     * gets back the mode it had before tabs were forced.
     */
    protected int myOldNavigationMode;

    /**
     * Receives every comm-manager reply for this screen. The generic MoneyUtils processing always
     * runs first; the reply is then either reported as an error or dispatched by its request code.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MoneyUtils.getInstance().processGenericHandlerMessage(msg,this,FragmentConfiguracion.this.getActivity());
            // Success only when msg.what is 1000, or when it is 1001 and the comm manager accepts
            // the response; for example what 1001 with an invalid response shows the error, and
            // any other what value shows it too.
            if ( msg.what != 1000 && (msg.what != 1001 || MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)==false) ) {
                MoneyUtils.getInstance().showErrorComm(msg,FragmentConfiguracion.this.getActivity());
            } else {
                if ( msg.arg1 == REQUEST_GET_USER_INFO ) {
                    Response r = (Response) msg.obj;
                    // Both user-info replies store the new data, then set the switches again under
                    // the flag, so the screen reflects what the server now holds.
                    MoneyUtils.getInstance().processUserInfo(r);
                    setSwitchesCashin();
                    setSwitchAutomaticCashout();
                    setSwitchSocialNetworks();
                } else if ( msg.arg1 == REQUEST_UPDATE ) {
                    Response r = (Response) msg.obj;
                    MoneyUtils.getInstance().processUserInfo(r);
                    setSwitchesCashin();
                    setSwitchAutomaticCashout();
                    setSwitchSocialNetworks();
                } else if ( msg.arg1 == REQUEST_SET_BANK_ACCOUNT ) {
                    // A bank-account change or a social-network removal triggers a fresh
                    // getUserInfo; its reply comes back here as REQUEST_GET_USER_INFO and that
                    // reply is what sets the switches again.
                    MoneyUtils.getInstance().getCommMgr().getUserInfo(myHandler, REQUEST_GET_USER_INFO, getActivity(), null);
                } else if ( msg.arg1 == REQUEST_REMOVE_SN_USER ) {
                    MoneyUtils.getInstance().getCommMgr().getUserInfo(myHandler, REQUEST_GET_USER_INFO, getActivity(), null);
                }
            }

        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the bell and badge entries on this screen; Menu.findItem returns null for an id
        // that is not in the menu, so both ids must exist in the inflated menu.
        menu.findItem(R.id.campana).setVisible(false);
        menu.findItem(R.id.badge).setVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the singleton check fails, the options menu, the title and the Facebook and Twitter
        // listener registration are all skipped.
        if (checkSingletonStatus()==true)
        {
            setHasOptionsMenu(true);

            getActivity().getActionBar().setTitle(R.string.fragment_configuracion);
            clearFragmentIntent();
	        MoneyUtils.getInstance().addFBListener(this);
            MoneyUtils.getInstance().addTWListener(this);
        }
    }

    /**
     * Listeners are registered in onCreate and again in onResume, so after a stop this fragment
     * receives Facebook and Twitter callbacks again once it is back.
     */
    @Override
    public void onStop() {
        super.onStop();
        MoneyUtils.getInstance().removeFBListener(this);
        MoneyUtils.getInstance().removeTWListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.configuracion, container, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity, which works here because the layout from
        // onCreateView is attached by this point.
        MoneyUtils.getInstance().pushEventOpenScreen("Configuration");
        mySwitchRecargaAutomatica = (Switch) getActivity().findViewById(R.id.switchRecargaAutomatica);
        mySwitchRecargaTotal = (Switch) getActivity().findViewById(R.id.switchImportetotal);
        mySwitchPush = (Switch) getActivity().findViewById(R.id.switchPush);
        mySwitchFB = (Switch) getActivity().findViewById(R.id.switchFB);
        mySwitchTW = (Switch) getActivity().findViewById(R.id.switchTW);
        myTitleTextRecargasParaPagos = (TitleText) getActivity().findViewById(R.id.titleText1);
        myTitleTextLimite = (TitleText) getActivity().findViewById(R.id.titleText2);
        myTitleTextMisTarjetas = (TitleText) getActivity().findViewById(R.id.titleText3);
        myTitleTextMiCuentaBancaria = (TitleText) getActivity().findViewById(R.id.titleText4);
        myTitleTextNotificaciones = (TitleText) getActivity().findViewById(R.id.titleText5);
        myTitleTextOtros = (TitleText) getActivity().findViewById(R.id.titleText6);
        myTitleTextRedesSociales = (TitleText) getActivity().findViewById(R.id.titleTextRedesSociales);
        myTitleTextBloqueados = (TitleText) getActivity().findViewById(R.id.titleTextUsuariosBloqueados);
        myTextViewAumentar = (TextView) getActivity().findViewById(R.id.textViewAumentar);
        myTextViewSeleccionarTarjetaPorDefecto = (TextView) getActivity().findViewById(R.id.setAccountTitle);
        myTextViewAgregarTarjeta = (TextView) getActivity().findViewById(R.id.textViewAgregarTarjeta);
        myTextViewTuCuentaActual = (TextView) getActivity().findViewById(R.id.textView9);
        myTextViewCuenta = (TextView) getActivity().findViewById(R.id.textViewCuenta);
        myTextViewInfoRetiradaAutomatica = (TextView) getActivity().findViewById(R.id.textViewInfoRetiradaAutomatica);
        myTextViewInvitar = (TextView) getActivity().findViewById(R.id.inviteTitle);
        myTextViewTutorial = (TextView) getActivity().findViewById(R.id.textViewTutorial);
        myTextViewAyuda = (TextView) getActivity().findViewById(R.id.textViewAyuda);
        myTextViewModificarCuenta = (TextView) getActivity().findViewById(R.id.textViewModificarCuenta);
        mySwitchRetiradaAutomatica = (Switch) getActivity().findViewById(R.id.switchRetiradaAutomatica);
        myTextViewRetiradaAutomatica = (TextView) getActivity().findViewById(R.id.textViewRetiradaAutomatica);
        myTextViewBloqueados = (TextView) getActivity().findViewById(R.id.textViewUsuariosBloqueados);
        // Needs myTextViewBloqueados assigned on the line above.
        updateBlockedUsers();
        myTextViewBloqueados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iActivityContactosBloquedaos = new Intent(getActivity(),ActivityContactosBloquedaos.class);
                startActivityForResult(iActivityContactosBloquedaos,ACTIVITY_RETURN_BLOCKED_USERS);
            }
        });
        // Each listener logs the toggle and then calls an onChanged* method. The log runs even for
        // programmatic changes, because only the onChanged* methods check
        // changeSwithProgrammatically.
        mySwitchRecargaAutomatica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "AutomaticCashIn", isChecked);
                onChangedRegarga();
            }
        });
        mySwitchRetiradaAutomatica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "AutomaticCashout", isChecked);
                onChangedAutomaticCashout();
            }
        });
        // Both top-up switches go through onChangedRegarga, which reads both switches to build a
        // single cash-in type.
        mySwitchRecargaTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "TotalCashIn", isChecked);
                onChangedRegarga();
            }
        });
        mySwitchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "Push", isChecked);
                onChangedPush();
            }
        });
        mySwitchFB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "ContactFacebook", isChecked);
                onChangedSocialNetwork();
            }
        });

        mySwitchTW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "ContactTwitter", isChecked);
                onChangedSocialNetwork();
            }
        });
        myTextViewRecargaTotal = (TextView) getActivity().findViewById(R.id.textViewRecargaTotal);
        // Listeners are already attached at this point; the flag set inside these methods keeps
        // this first fill from sending requests.
        setSwitchesCashin();
        setSwitchAutomaticCashout();
        setSwitchSocialNetworks();
        ((TextView) getActivity().findViewById(R.id.textViewAumentar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the flag false the limit-increase activity opens; with it true the user
                // only sees a toast saying the limit was already raised.
                if ( MoneyUtils.getInstance().getUserInfo().isMyFlagIPF() == false ) {
                    Intent iIncrement = new Intent(getActivity(), ActivityAumentarLimiteSVA.class);
                    startActivityForResult(iIncrement, ACTIVITY_RESULT_AUMENTAR_LIMITE_SVA);
                } else {
                    Toast.makeText(getActivity(), R.string.configuracion_limite_ya_aumentado, Toast.LENGTH_LONG).show();
                }
            }
        });

        ((TextView) getActivity().findViewById(R.id.textViewModificarCuenta)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onModificarCuenta();
            }
        });

        cardPager = (ViewPager) getActivity().findViewById(R.id.cardPager);
        indicator = (CirclePageIndicator) getActivity().findViewById(R.id.indicator);
        myTextViewCuenta = (TextView) getActivity().findViewById(R.id.textViewCuenta);
        myTextViewVersion = (TextView) getActivity().findViewById(R.id.textViewVersion);

        // Outside production the environment name is shown next to the version.
        if (MoneyUtils.getInstance().isPROEnvironment() == false) {
            // The format argument becomes the version name followed by a space and the environment
            // enum name.
            myTextViewVersion.setText(getString(R.string.activity_configuracion_version,
                  MoneyUtils.getInstance().getVersionName() + " " + MoneyUtils.getInstance().getEnvironment().name()));
        } else {
            myTextViewVersion.setText(getString(R.string.activity_configuracion_version,
                  MoneyUtils.getInstance().getVersionName()));
        }

        setupAccount();
        // The push listener is already attached and the flag is not raised, so if the stored
        // preference differs from the switch's current state, onChangedPush runs and writes that
        // same value back.
        mySwitchPush.setChecked(MoneyUtils.getInstance().getSharedPreferencePushEnabled());
        ((TextView) getActivity().findViewById(R.id.textViewAgregarTarjeta)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgregarTarjeta();
            }
        });
        getActivity().findViewById(R.id.inviteTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShare();
            }
        });
        ((TextView) getActivity().findViewById(R.id.textViewTutorial)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTutorial();
            }
        });
        ((TextView) getActivity().findViewById(R.id.textViewAyuda)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAyuda();
            }
        });

        // These two arrays are the per-tab view groups that onTabSelected toggles; setVisible does
        // not check for null, so every view found above must exist in the layout.
        myControlesCartera = new View[]{myTitleTextMisTarjetas,
                myTextViewSeleccionarTarjetaPorDefecto,
                cardPager,
                indicator,
                myTextViewAgregarTarjeta,
                myTitleTextRecargasParaPagos,
                mySwitchRecargaAutomatica,
                mySwitchRecargaTotal,
                myTextViewRecargaTotal,
                myTitleTextMiCuentaBancaria,
                myTextViewTuCuentaActual,
                myTextViewCuenta,
		        myTitleTextLimite,
		        myTextViewAumentar,
                myTextViewModificarCuenta,
                mySwitchRetiradaAutomatica,
                myTextViewRetiradaAutomatica,
                myTextViewInfoRetiradaAutomatica
        };
        myControlesAjustes = new View[]{
                myTitleTextNotificaciones,
                mySwitchPush,
                myTitleTextOtros,
                myTextViewInvitar,
                myTextViewTutorial,
                myTextViewAyuda,
                myTitleTextRedesSociales,
                mySwitchFB,
                mySwitchTW,
                myTitleTextBloqueados,
                myTextViewBloqueados
        };
        // Fills or hides the card pager for the initial state.
        onFirst();


    }

    View[] myControlesCartera;
    View[] myControlesAjustes;

    /**
     * Shows the number of blocked users, passed as a string format argument; for example three
     * blocked users give "3".
     */
    private void updateBlockedUsers() {
        myTextViewBloqueados.setText(getString(R.string.activity_configuracion_n_bloqueados, "" + MoneyUtils.getInstance().getListBlockedUsers().length));
    }

    /**
     * Both social switches call this. It compares each switch with the registration held in user
     * info, in a fixed order (Facebook off, Facebook on, Twitter off, Twitter on), and acts only
     * on the first mismatch it finds in each call.
     */
    protected void onChangedSocialNetwork() {
	    if(changeSwithProgrammatically==false) {
            // Facebook turned off while registered: clears the stored Facebook preferences and
            // cached lists, then asks the server to remove the link. The reply leads to a fresh
            // user-info fetch that sets the switches again.
            if ( mySwitchFB.isChecked() == false && MoneyUtils.getInstance().getUserInfo().isSnRegistered("FACEBOOK")== true ) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MoneyUtils.getInstance().getContext()).edit();
	            prefs.remove(MoneyUtils.getInstance().getPreferenceFBId());
	            prefs.remove(MoneyUtils.getInstance().getPreferenceFBRegistered());
	            prefs.remove(MoneyUtils.getInstance().getPreferenceFBToken());
				prefs.remove(MoneyUtils.getInstance().getPreferenceFBGetInfoStarted());
	            prefs.commit();
	            MoneyUtils.getInstance().setFacebookListProcessed(null);
	            MoneyUtils.getInstance().setFacebookList(null);

                MoneyUtils.getInstance().setisFBActivatingFromConfiguration(false);
                MoneyUtils.getInstance().getCommMgr().removeSnUser(MoneyUtils.getInstance().getUserInfo().getNetwork("FACEBOOK").getId(), myHandler, REQUEST_REMOVE_SN_USER, getActivity(), null);
            } else if ( mySwitchFB.isChecked() == true && MoneyUtils.getInstance().getUserInfo().isSnRegistered("FACEBOOK") == false ) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	            prefs.putBoolean(MoneyUtils.getInstance().getPreferenceFBGetInfoStarted(),true);
	            prefs.commit();
                MoneyUtils.getInstance().getFBInfo(getMainActivity(), getMainActivity().getSavedInstance(),this, false);
                MoneyUtils.getInstance().setisFBActivatingFromConfiguration(true);
            } else if ( mySwitchTW.isChecked() == false && MoneyUtils.getInstance().getUserInfo().isSnRegistered("TWITTER") == true) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MoneyUtils.getInstance().getContext()).edit();
	            prefs.remove(MoneyUtils.getInstance().getPreferenceTWToken());
                prefs.remove(MoneyUtils.getInstance().getPreferenceTWSecret());
                prefs.remove(MoneyUtils.getInstance().getPreferenceTWUserId());
                MoneyUtils.getInstance().setTwitterListProcessed(null);
	            prefs.commit();
                MoneyUtils.getInstance().getCommMgr().removeSnUser(MoneyUtils.getInstance().getUserInfo().getNetwork("TWITTER").getId(), myHandler, REQUEST_REMOVE_SN_USER, getActivity(), null);
            } else if ( mySwitchTW.isChecked() == true && MoneyUtils.getInstance().getUserInfo().isSnRegistered("TWITTER") == false ) {
                Intent iTwitter = new Intent(getActivity(), ActivityTwitter.class);
                startActivityForResult(iTwitter, RESULT_TW);
            }
	    }

    }

    /**
     * Shows the IBAN only when a bank account exists, the IBAN is filled and it is not the literal
     * text "null"; any other case, including "null", shows the greyed no-account message.
     */
    private void setupAccount () {
        if ( MoneyUtils.getInstance().getUserInfo().getBankAccount() != null && MoneyUtils.filledString(MoneyUtils.getInstance().getUserInfo().getBankAccount().getIbanCode()) && MoneyUtils.getInstance().getUserInfo().getBankAccount().getIbanCode().equals("null") == false  ) {
            myTextViewCuenta.setTextColor(getResources().getColor(R.color.white_drawer));
            myTextViewCuenta.setText(MoneyUtils.getInstance().getUserInfo().getBankAccount().getIbanCode());
        } else {
            myTextViewCuenta.setTextColor(getResources().getColor(R.color.disabled_account));
            myTextViewCuenta.setText(R.string.fragment_configuration_noaccount);
        }

    }

    /**
     * With no bank account the switch is left unchanged; otherwise it mirrors the account's
     * automatic cash-out flag under the flag.
     */
    protected void setSwitchAutomaticCashout() {
        if ( MoneyUtils.getInstance().getUserInfo().getBankAccount() != null ) {
            changeSwithProgrammatically = true;
            mySwitchRetiradaAutomatica.setChecked(MoneyUtils.getInstance().getUserInfo().getBankAccount().isMyAutomaticCashOut());
            changeSwithProgrammatically = false;
        }

    }

    /**
     * Both switches are set under the flag so onChangedSocialNetwork does not treat this sync as a
     * user request.
     */
    protected void setSwitchSocialNetworks() {
	    changeSwithProgrammatically = true;
        mySwitchFB.setChecked(MoneyUtils.getInstance().getUserInfo().isSnRegistered("FACEBOOK"));
        mySwitchTW.setChecked(MoneyUtils.getInstance().getUserInfo().isSnRegistered("TWITTER"));
		changeSwithProgrammatically = false;
    }
	/**
	 * A RESULT_OK from this activity makes onActivityResult refresh the IBAN text.
	 */
	protected void onModificarCuenta() {
		Intent iBankAccountActivity = new Intent(getActivity(), ActivityCuentaBancaria.class);
		startActivityForResult(iBankAccountActivity,ACTIVITY_RETURN_BANK_ACCOUNT);
	}

	/**
	 * Opens the FAQ page in the in-app web activity under the "EXTRA_URL" key; started without a
	 * request code, so no result comes back.
	 */
	protected void onAyuda() {
		Intent i = new Intent(getActivity(), ActivityWeb.class);
		i.putExtra("EXTRA_URL",MoneyUtils.getInstance().getFaqURL());
		startActivity(i);
	}

	/**
	 * Opens the walkthrough with ACTIVITY_RETURN_ABOUT; onActivityResult has no branch for that
	 * code, so its result changes nothing.
	 */
	protected void onTutorial() {
        startActivityForResult(WalkthroughActivity.getCallingIntent(getActivity(), true), ACTIVITY_RETURN_ABOUT);
	}

	/**
	 * Opens the system chooser with a plain-text invite whose body includes the current user's
	 * name.
	 */
	protected void onShare() {
		String shareBody = getString(R.string.activity_configuracion_invitar, MoneyUtils.getInstance().getMe().getName());
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activity_enviar_solicitar_compartir_subject));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.activity_enviar_solicitar_compartir_using)));
	}

    /**
     * Applies with no flag check and stays local: it logs the value and stores it as a preference,
     * with no server request.
     */
    protected void onChangedPush() {
        MoneyUtils.getInstance().pushEventSwitchSelection("Configuration", "PushNotifications", mySwitchPush.isChecked());
        MoneyUtils.getInstance().setSharedPreferencePushEnabled(mySwitchPush.isChecked());
    }

    /**
     * Passes the tapped card as an extra; the putExtra overload that accepts it requires the type
     * to be Serializable or Parcelable.
     */
    protected void onEditarTarjeta (Response.UserInfo.AccBasicInfo aAccountViewed) {
        Intent i = new Intent(getActivity(), ActivityEditarTarjeta.class);
        i.putExtra("EXTRA_ACCOUNT",aAccountViewed);
        startActivityForResult(i,ACTIVITY_RESULT_EDITAR_TARJETA);
    }

    /**
     * Rebuilds the adapter from the current user info on every call, so new or edited cards
     * appear. With zero accounts the pager and indicator are hidden, which also overrides the
     * VISIBLE that onTabSelected has just set for the wallet group.
     */
    protected void onFirst() {
        if (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length > 0) {
            CardPagerAdapter cardPagerAdapter = new CardPagerAdapter(getActivity(), MoneyUtils.getInstance().getUserInfo().getAccBasicInfo());
            cardPagerAdapter.setOnCardClickListener(new CardPagerAdapter.OnCardClickListener() {
                @Override
                public void onCardClick(Response.UserInfo.AccBasicInfo aAccBasicInfoViewed) {
                    onEditarTarjeta(aAccBasicInfoViewed);
                }
            });
            cardPager.setAdapter(cardPagerAdapter);
            indicator.setViewPager(cardPager);
            cardPager.setVisibility(View.VISIBLE);
            indicator.setVisibility(View.VISIBLE);
        } else {
            cardPager.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * A RESULT_OK from this activity rebuilds the card pager.
     */
    protected void onAgregarTarjeta() {
        Intent iAddAccount = new Intent(getActivity(), ActivityNuevaTarjeta.class);
        startActivityForResult(iAddAccount,ACTIVITY_RESULT_AGREGAR_TARJETA);
    }

    /**
     * From user info to the screen.
     */
    protected void setSwitchesCashin() {
		// Maps the server cash-in type, case-insensitively, to the two switches and the
		// explanation text; for example "r" gives automatic on, total off and the difference text.
		// A null type changes nothing, and a value other than T, R or N raises and lowers the flag
		// without touching any view.
		String cashintype = MoneyUtils.getInstance().getMe().getCashinType(); //{T,R,N}
		if(cashintype!=null) {
			changeSwithProgrammatically = true;
			if(cashintype.equalsIgnoreCase("T")) {
				mySwitchRecargaAutomatica.setChecked(true);
				mySwitchRecargaTotal.setChecked(true);
				myTextViewRecargaTotal.setText(R.string.activity_configuracion_recarga_importe_total_on);
			}
			else if(cashintype.equalsIgnoreCase("R")) {
				mySwitchRecargaAutomatica.setChecked(true);
				mySwitchRecargaTotal.setChecked(false);
				myTextViewRecargaTotal.setText(R.string.activity_configuracion_recarga_importe_total_on_diferencia);
			}
			else if(cashintype.equalsIgnoreCase("N")) {
				mySwitchRecargaAutomatica.setChecked(false);
				mySwitchRecargaTotal.setChecked(false);
				myTextViewRecargaTotal.setText(R.string.activity_configuracion_recarga_importe_total_off);
			}
			changeSwithProgrammatically = false;
		}
    }
    /**
     * Cash-out needs an existing bank account with both owner and IBAN filled. It then resends
     * that account with the new switch state, and the reply leads to a user-info refresh that sets
     * the switch again.
     */
    protected void onChangedAutomaticCashout() {
	    if(changeSwithProgrammatically==false) {
            Person me = MoneyUtils.getInstance().getMe();
            Response.UserInfo.BankAccount ba = MoneyUtils.getInstance().getUserInfo().getBankAccount();
            if (ba != null && MoneyUtils.filledString(ba.getAccOwner()) && MoneyUtils.filledString(ba.getIbanCode())) {
                MoneyUtils.getInstance().getCommMgr().setBankAccount(ba.getIbanCode(), ba.getAccOwner(), mySwitchRetiradaAutomatica.isChecked(), myHandler, REQUEST_SET_BANK_ACCOUNT, getActivity(), null);
            } else {
                // Without a bank account the switch is turned off again
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeSwithProgrammatically = true;
                        mySwitchRetiradaAutomatica.setChecked(false);
                        changeSwithProgrammatically = false;
                    }
                });
                MoneyUtils.getInstance().showPopup(getString(R.string.activity_configuracion_switch_automatic_cashout_enter_iba), getActivity());
		        changeSwithProgrammatically = false;
            }
	    }
    }
    /**
     * Builds the cash-in type from the two switches: automatic plus total gives "T", automatic
     * alone gives "R", and automatic off gives "N" whatever the total switch shows.
     */
    protected void onChangedRegarga() {
	    if(changeSwithProgrammatically==false) {
			Person me = MoneyUtils.getInstance().getMe();
			/**
			 * send to the server
			 */
			String cashinType;
			if(mySwitchRecargaAutomatica.isChecked()) {
				if(mySwitchRecargaTotal.isChecked()) {
				   cashinType = "T"; // total
				} else {
					cashinType = "R";
				}
			} else {
				cashinType = "N"; // none
			}
			// Resends the current profile fields with the push token and the new cash-in type. The
			// explanation text changes only when the REQUEST_UPDATE reply runs setSwitchesCashin.
			MoneyUtils.getInstance().getCommMgr().updateUserInfo(me.getName(), me.getMiddleName(),me.getLastName(),me.getBirthDay(), null, me.getNickName(),MoneyUtils.getInstance().getPushToken(),cashinType,me.getDNI(),me.getProvince(), myHandler, REQUEST_UPDATE, getActivity(), null);
	    }
    }

    /**
     * Puts back the saved navigation mode and removes the tabs, so onResume always finds zero tabs
     * and builds them again.
     */
    @Override
    public void onPause() {
        super.onPause();
	    getActivity().getActionBar().setNavigationMode(myOldNavigationMode);
        if (getActivity().getActionBar().getTabCount() > 0) {
            getActivity().getActionBar().removeAllTabs();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The back transition is applied to every result, including cancelled ones, before the
        // RESULT_OK check.
        getActivity().overridePendingTransition(R.anim.previn, R.anim.prevout);
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results refresh anything; the card pager, the IBAN text and the
        // blocked-user count are updated according to which activity returned.
        if ( resultCode != Activity.RESULT_OK ) {
            return;
        }
        if ( requestCode == RESULT_TW ) { // nothing to do for Twitter
        } else if ( requestCode == ACTIVITY_RESULT_AGREGAR_TARJETA ) {
            onFirst();
        } else if ( requestCode == ACTIVITY_RESULT_EDITAR_TARJETA ) {
            onFirst();
        } else if (requestCode == ACTIVITY_RETURN_BANK_ACCOUNT){
            setupAccount();
        } else if (requestCode == ACTIVITY_RETURN_BLOCKED_USERS) {
            updateBlockedUsers();
            getActivity().getActionBar().getTabCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything here, including listener registration and tab creation, is skipped when the
        // singleton check fails.
        if (checkSingletonStatus() == true)
        {
            MoneyUtils.getInstance().addFBListener(this);
            MoneyUtils.getInstance().addTWListener(this);
            getActivity().getActionBar().setTitle(R.string.fragment_configuracion);
            ActionBar abar = getActivity().getActionBar();
            // Saved before the mode switch so onPause can restore it.
            myOldNavigationMode = abar.getNavigationMode();
            // Read before any tab is added, because adding the first tab to an empty action bar
            // selects it and fires onTabSelected, which overwrites myCurrentTabSelected with the
            // wallet tag.
            int currentTab = myCurrentTabSelected;
            abar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if (abar.getTabCount() == 0) {
                ActionBar.Tab tab;
                tab = abar.newTab().setTabListener(this);
                tab.setIcon(R.drawable.ic_wallet_unselected);
                tab.setTag(TAG_TAB_CARTERA);
                abar.addTab(tab);

                tab = abar.newTab().setTabListener(this).setIcon(R.drawable.ic_follow_unselected);

                // Only the wallet and settings tabs are added, at indexes 0 and 1, matching their
                // tags.
                tab = abar.newTab().setTabListener(this);
                tab.setIcon(R.drawable.ic_config_unselected);
                tab.setTag(TAG_TAB_AJUSTES);
                abar.addTab(tab);

            }
            // The saved tag is used as the tab index. For example, leaving on settings (1) and
            // coming back: the first addTab selects wallet, but currentTab still holds 1, so
            // settings is selected again.
            if (currentTab <= TAG_TAB_AJUSTES) {
                abar.selectTab(abar.getTabAt(currentTab));
            }
        }
    }

    /**
     * Index 0 is the wallet tab and index 1 the settings tab; each gets its selected icon only
     * when aSelected matches its tag, and the count checks skip tabs that do not exist yet.
     */
    protected void updateTabIcon(int aSelected) {
        ActionBar ab = getActivity().getActionBar();
        if ( ab.getTabCount() > 0 ) {
            ab.getTabAt(0).setIcon(aSelected == TAG_TAB_CARTERA ? R.drawable.ic_wallet_selected : R.drawable.ic_wallet_unselected);
        }
        if ( ab.getTabCount() > 1 ) {
            ab.getTabAt(1).setIcon(aSelected == TAG_TAB_AJUSTES ? R.drawable.ic_config_selected : R.drawable.ic_config_unselected);
        }

    }

    @Override
    public void onDrawerOpened() {
        // Standard mode hides the tabs while the drawer is open; onDrawerClosed brings them back.
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onDrawerClosed() {
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    /**
     * Records the tag, swaps the icons and shows only the chosen tab's view group; the wallet tab
     * also rebuilds the card pager so it reflects the current accounts.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (checkSingletonStatus() == true)
        {
            myCurrentTabSelected = (Integer) tab.getTag();
            updateTabIcon((Integer) tab.getTag());
            // The tag was boxed to an Integer by setTag, so equals with the int constant compares
            // the boxed values.
            if (tab.getTag().equals(TAG_TAB_CARTERA)) {
                setVisible(myControlesCartera,true);
                setVisible(myControlesAjustes,false);
                onFirst();
            } else if (tab.getTag().equals(TAG_TAB_AJUSTES)) {
                setVisible(myControlesCartera,false);
                setVisible(myControlesAjustes,true);
            }
        }
    }

    /**
     * Switches between VISIBLE and GONE, so hidden views take no space.
     */
    protected void setVisible(View [] aControles,boolean aVisible) {
        for ( View view: aControles) {
           view.setVisibility(aVisible==true?View.VISIBLE:View.GONE);
        }
    }
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override // IFBListener
    public void onFBUserInfo() {
        // The flag is not raised here, so if the switch was off its listener fires and
        // onChangedSocialNetwork runs again with the new state.
        mySwitchFB.setChecked(true);
    }

    /**
     * The remaining Facebook callbacks exist only to satisfy IFBListener; this screen ignores
     * list, photo, cancel and error events.
     */
    @Override
    public void onFBListDownloaded() {

    }

    @Override
    public void onFBPhotosDownloaded() {

    }

    @Override
    public void onFBUserCancelledLogin(Exception e) {

    }

    @Override
    public void onFBFacebookException(Exception e) {

    }

    @Override
    public void onFBOnePhotoDownloaded() {

    }

    /**
     * The Twitter callbacks exist only to satisfy ITWListener; Twitter changes reach this screen
     * only through the user-info refresh.
     */
    @Override // ITWListener
    public void onTWListDownloaded() {

    }

    @Override
    public void onTWPhotosDownloaded() {

    }

    @Override
    public void onTWOnePhotoDownloaded() {

    }

    @Override
    public void onTWError() {

    }

    @Override // ITWListener
    public void onTWNewPersonAdded(Person aPerson) {

    }

    @Override
    public void onTWClearList() {

    }
}
