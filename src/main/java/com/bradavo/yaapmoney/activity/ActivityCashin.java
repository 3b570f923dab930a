/*
 * Lets the user pick an account card and an amount for a cash-in, asks the communication layer for
 * the fee, and opens a confirmation screen with the reply. The chosen amount is kept in the shared
 * MoneyUtils singleton. The three fixed buttons set it directly in onMoneyClicked; the fourth
 * opens ActivityImporte, and that amount comes back through onActivityResult. onOk checks that an
 * account exists and the amount is positive, then sends the fee request, whose answer arrives on
 * myHandler. A confirmed operation makes the screen close through volver, and a newly added card
 * makes onFirst rebuild the card pager.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.utils.BackgroundHelper;
import com.bradavo.yaapmoney.utils.CardPagerAdapter;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.viewpagerindicator.CirclePageIndicator;

public class ActivityCashin extends AbstractActivity {

	/**
	 * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_QUANTITY = 1;
	private static final int ACTIVITY_RESULT_CONFIRMACION = 2;
	private static final int ACTIVITY_RESULT_OPERACION_OK = 3;
	private static final int ACTIVITY_RESULT_AGREGAR_TARJETA = 4;

	/**
	 * Tags passed with each request to the communication layer alongside myHandler.
	 */
	private static final int PETICION_CASHIN_FEE = 0;
	private static final int PETICION_CASHIN_DO = 1;
	private static final int PETICION_GET_USER_INFO = 2;

	

	/**
	 * Holds only the three fixed-amount buttons, so onMoneyClicked checks or unchecks just these
	 * by index; the custom-amount buttons are toggled separately.
	 */
	RadioButton myListButtonMoney[] = new RadioButton[3];
	public static final String PARAM_ACCOUNT = "PARAM_ACCOUNT";
	RadioButton myButtonMoney1;
	RadioButton myButtonMoney2;
	RadioButton myButtonMoney3;
	ImageButton myButtonMoney4;
	RadioButton myButtonMoney4Relleno;

	TextView myTextViewSaldo;
	TextView myTextViewCuenta;

	private ViewPager cardPager;
	private CirclePageIndicator indicator;
	/**
	 * Account whose token is sent with the fee request and passed to the confirmation screen; it
	 * follows the page the user swipes to.
	 */
	Response.UserInfo.AccBasicInfo myAccountViewed;

	/**
	 * Last successful fee reply, also stored in MoneyUtils before the confirmation screen opens.
	 */
	Response myResponseFee;

	@Override
	protected void onResume() {
		super.onResume();
		// If the singleton check fails, nothing else runs here.
		if (!checkSingletonStatus())
			return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning before setContentView leaves every view field null, so nothing below may run
		// in that case.
		if (!checkSingletonStatus())
			return;

		// Guarded by the length check because an empty account list would make index 0 throw.
		if (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length > 0)
			myAccountViewed = MoneyUtils.getInstance().getUserInfo()
					.getAccBasicInfo()[0];

		MoneyUtils.getInstance().pushEventOpenScreen("CashIn");

		setContentView(R.layout.cashin);

		// Inicializamos transicion de Activities.
		overridePendingTransition(R.anim.nextin, R.anim.nextout);

		// Inicializamos vistas.
		myButtonMoney1 = (RadioButton) findViewById(R.id.buttonMoney1);
		myButtonMoney2 = (RadioButton) findViewById(R.id.buttonMoney2);
		myButtonMoney3 = (RadioButton) findViewById(R.id.buttonMoney3);
		myButtonMoney4 = (ImageButton) findViewById(R.id.buttonMoney4);
		myButtonMoney4Relleno = (RadioButton) findViewById(R.id.buttonMoney4relleno);

		myListButtonMoney[0] = myButtonMoney1;
		myListButtonMoney[1] = myButtonMoney2;
		myListButtonMoney[2] = myButtonMoney3;
		// The filled custom-amount button stays hidden until an amount comes back from
		// ActivityImporte.
		myButtonMoney4Relleno.setVisibility(View.GONE);

		myTextViewSaldo = (TextView) findViewById(R.id.textViewSaldo);
		myTextViewSaldo.setText(MoneyUtils.formatDecimalAsString(MoneyUtils
				.getInstance().getUserInfo().getBalance()));

		myTextViewCuenta = (TextView) findViewById(R.id.textViewCuenta);

		// Ponemos el layout de la tarjeta.
		cardPager = (ViewPager) findViewById(R.id.cardPager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Position maps straight into the account array, which relies on CardPagerAdapter
				// being built from that same array in onFirst.
				myAccountViewed = MoneyUtils.getInstance().getUserInfo()
						.getAccBasicInfo()[position];
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// Controlando la transicion de los botones al ser pulsados o marcados.
		BackgroundHelper backgroundHelper = new BackgroundHelper(getResources());
		BackgroundHelper.setBackground(myButtonMoney1,
				backgroundHelper.getSmallSelector());
		BackgroundHelper.setBackground(myButtonMoney2,
				backgroundHelper.getSmallSelector());
		BackgroundHelper.setBackground(myButtonMoney3,
				backgroundHelper.getSmallSelector());
		BackgroundHelper.setBackground(myButtonMoney4,
				backgroundHelper.getSmallSelector());
		BackgroundHelper.setBackground(myButtonMoney4Relleno,
				backgroundHelper.getSmallSelector());

		// All buttons start in the selected state; the first tap in onMoneyClicked clears it on
		// every one of them.
		myButtonMoney1.setSelected(true);
		myButtonMoney2.setSelected(true);
		myButtonMoney3.setSelected(true);
		myButtonMoney4.setSelected(true);
		myButtonMoney4Relleno.setSelected(true);

		// Ponemos el efecto shimmer al texto.
		Shimmer shimmer = new Shimmer();
		shimmer.setDuration(3000);
		shimmer.setStartDelay(0);
		shimmer.start((ShimmerTextView) findViewById(R.id.shimmerText));

		((TextView) findViewById(R.id.textViewNuevaTarjeta))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onAgregarTarjeta();
					}
				});

		// Inicializando listeners
		myButtonMoney1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each listener passes its fixed index; both custom-amount buttons use 3, so
				// tapping the filled one reopens the amount screen.
				if (v.isEnabled())
					ActivityCashin.this.onMoneyClicked(0);
			}
		});
		myButtonMoney2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled())
					ActivityCashin.this.onMoneyClicked(1);
			}
		});
		myButtonMoney3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled())
					ActivityCashin.this.onMoneyClicked(2);
			}
		});
		myButtonMoney4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled())
					ActivityCashin.this.onMoneyClicked(3);
			}
		});
		myButtonMoney4Relleno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.isEnabled())
					ActivityCashin.this.onMoneyClicked(3);
			}
		});

		findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityCashin.this.onOk();
			}
		});
		onFirst();
	}

	protected void onAgregarTarjeta() {
		startActivityForResult(new Intent(this, ActivityNuevaTarjeta.class),
				ACTIVITY_RESULT_AGREGAR_TARJETA);
	}

	/**
	 * Runs on create and after a new card is added. It rebuilds the pager from the current account
	 * list and keeps an existing selection on screen; with no accounts the pager and indicator are
	 * hidden.
	 */
	protected void onFirst() {
		if (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length > 0) {
			if (myAccountViewed == null)
				myAccountViewed = MoneyUtils.getInstance().getUserInfo()
						.getAccBasicInfo()[0];
			cardPager.setAdapter(new CardPagerAdapter(this, MoneyUtils
					.getInstance().getUserInfo().getAccBasicInfo()));
			indicator.setViewPager(cardPager);
			// Moves the indicator to the page whose token matches the kept account, so after
			// adding a card the same card stays shown. For accounts A, B, C with B viewed, the
			// loop calls setCurrentItem(1).
			for (int i = 0; i < MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length; i++)
				if (myAccountViewed.getTokenId().equals(MoneyUtils.getInstance().getUserInfo().getAccBasicInfo()[i].getTokenId()))
					indicator.setCurrentItem(i);
			cardPager.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
		} else {
			cardPager.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		MoneyUtils.getInstance().pushEventButtonClick("CashIn", "Cancel");
		// Reports RESULT_OK even on cancel, and the analytics event is logged on every exit
		// through this method, including the one from volver.
		setResult(RESULT_OK, null);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A confirmed operation closes this screen too, passing RESULT_OK back to the caller.
		if (requestCode == ACTIVITY_RESULT_CONFIRMACION && resultCode == RESULT_OK) {
			volver();
		} else if ((requestCode == ACTIVITY_RESULT_QUANTITY)
				&& (resultCode == RESULT_OK)) {
			myButtonMoney4.setVisibility(View.GONE);
			myButtonMoney4Relleno.setVisibility(View.VISIBLE);
			myButtonMoney4Relleno.setChecked(true);
			// Falls back to 0 if the extra is absent, which later makes onOk refuse the amount.
			double quantity = data.getDoubleExtra("EXTRA_QUANTITY", 0);
			MoneyUtils.getInstance().setCurrentQuantity(quantity);
			// The amount is shown on the filled button, which takes the place of the plain
			// custom-amount button, with a euro sign appended.
			myButtonMoney4Relleno.setText(MoneyUtils
					.formatDoubleToStringButton(quantity) + "\u20ac");
			MoneyUtils.getInstance().setCurrentQuantity(quantity);
		} else if ((requestCode == ACTIVITY_RESULT_AGREGAR_TARJETA)
				&& (resultCode == RESULT_OK)) {
			// Rebuilds the pager so the new card appears while the current selection is kept.
			onFirst();
		}
	}

	protected void volver() {
		setResult(RESULT_OK);
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		// Goes through onBackPressed so the exit animation and the result are applied in the same
		// place as a manual back press.
		onBackPressed();
	}

	protected void onMoneyClicked(int aIndex) {
		myButtonMoney1.setSelected(false);
		myButtonMoney2.setSelected(false);
		myButtonMoney3.setSelected(false);
		myButtonMoney4.setSelected(false);
		myButtonMoney4Relleno.setSelected(false);

		for (int i = 0; i < myListButtonMoney.length; i++) {
			if (i == aIndex) {
				// With index 3, none of the three fixed buttons stays checked.
				myListButtonMoney[i].setChecked(true);
			} else
				myListButtonMoney[i].setChecked(false);
		}

		if (aIndex == 3) {
			Intent i = new Intent(this, ActivityImporte.class);
			startActivityForResult(i, ACTIVITY_RESULT_QUANTITY);
		} else {
			myButtonMoney4Relleno.setChecked(false);
			myButtonMoney4Relleno.setVisibility(View.GONE);
			myButtonMoney4.setVisibility(View.VISIBLE);

		}
		// Fixed amounts for the three buttons: index 0 sets 5, 1 sets 10, 2 sets 15. Index 3
		// leaves the amount unchanged until ActivityImporte returns one.
		if (aIndex == 0)
			MoneyUtils.getInstance().setCurrentQuantity(5d);
		else if (aIndex == 1) {
			MoneyUtils.getInstance().setCurrentQuantity(10d);
		} else if (aIndex == 2) {
			MoneyUtils.getInstance().setCurrentQuantity(15d);
		}

	}

	protected void onOk() {
		MoneyUtils.getInstance().pushEventButtonClick("CashIn", "cashIn");

		// With no accounts there is no token to send, so only a notice dialog is shown.
		if (MoneyUtils.getInstance().getUserInfo().getAccBasicInfo().length == 0) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(
							getString(R.string.fragment_home_envio_no_tarjetas_ni_saldo))
					.setPositiveButton(getString(R.string.aceptar),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {

			// The amount is read from shared state; if no button was tapped on this screen,
			// whatever value it already held is used.
			boolean valid = MoneyUtils.getInstance().getCurrentQuantity() > 0;
			if (valid) {
				// Comunicamos con la capa de comunicaciones.
				MoneyUtils
						.getInstance()
						.getCommMgr()
						.cashinFee(myAccountViewed.getTokenId(),
								MoneyUtils.getInstance().getCurrentQuantity(),
								myHandler, PETICION_CASHIN_FEE, this, null);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name))
						.setMessage(
								getString(R.string.activity_register_check_fill_all))
						.setPositiveButton(getString(R.string.aceptar),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}
	}

	// Recibir mensajes de la capa de comunicaciones.
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The generic handler runs first on every message, before the branches below decide
			// between confirmation, error toast and communication error.
			super.handleMessage(msg);

			// Mensaje generico para avisos y errores.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this,
					ActivityCashin.this);

			// Success needs arg1 0 and either what 1000, or what 1001 with a response the comm
			// manager accepts as valid.
			if ((msg.arg1 == 0)
					&& ((msg.what == 1000) || ((msg.what == 1001) && (MoneyUtils
							.getInstance().getCommMgr().isValidResponse(msg))))) {

				MoneyUtils.getInstance().pushEventServerResponse(
						"CashIn", "SlideCashIn", true, msg);
				myResponseFee = ((Response) msg.obj);
				
				Intent i = new Intent(ActivityCashin.this,
						ActivityConfirmacionChashinout.class);
				i.putExtra(ActivityCashin.PARAM_ACCOUNT, myAccountViewed);
				MoneyUtils.getInstance().setResponse(myResponseFee);
				startActivityForResult(i, ACTIVITY_RESULT_CONFIRMACION);
			} else if (msg.what == 1001) {

				MoneyUtils.getInstance().pushEventServerResponse("CashIn",
						"SlideCashIn", false, msg);
				MoneyUtils.getInstance().getCommMgr()
						.showToastError(ActivityCashin.this, msg.obj);

			} else {
				// Any other message, including a nonzero arg1, is treated as a communication
				// error.
				MoneyUtils.getInstance().showErrorComm(msg,
						ActivityCashin.this);
			}
		}
	};

}
