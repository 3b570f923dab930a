/*
 * Screen where the user enters a new payment card (holder name, number, expiry month and year,
 * CVV) and sends it to the server. onAgregar validates the input, builds the expiry date and warns
 * about a small charge. Once the user confirms, it calls addAccount with myHandler as the reply
 * target, and the handler routes the result to onOk or onKo. The SOURCE passed in EXTRA_SOURCE
 * selects the analytics screen name and the promotional texts, and decides whether the current
 * operation is reset. Both success and skip open MainActivity and finish this screen, while the
 * back key is ignored.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.widgets.TextViewEx;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *	Pantalla donde se establecen los datos de la nueva tarjeta.
 *  
 */


public class ActivityTarjeta extends AbstractActivity {

	
	private EditText myEditTextNombre;
	private EditText myEditTextTarjeta;
	private EditText myEditTextMes;
	private EditText myEditTextAnio;
	private EditText myEditTextCVV;
	
	
	/**
	 * Holds a SOURCE constant name. It is parsed with SOURCE.valueOf, so it must match a constant
	 * exactly.
	 */
	public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
	
	public static enum SOURCE {
		REGISTRO_INDUCIDO,
		OTRO
	};
	/**
	 * Stays OTRO when the intent carries no EXTRA_SOURCE.
	 */
	private SOURCE mySource = SOURCE.OTRO;

	  
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Primero vemos si hay que procesar algun mensaje generico, sino, seguimos//
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityTarjeta.this);
			// Success is a what of 1000, or a 1001 whose response the manager accepts as valid. A
			// 1001 without a valid response goes to onKo, and any other code gets the generic
			// communication error.
			if (msg.what == 1000 || ((msg.what == 1001) && (MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AddNewCard", true, msg);
				// On this path the user info is refreshed from the Response before onOk runs.
				MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
				ActivityTarjeta.this.onOk (msg.obj);
			} else if (msg.what == 1001) {
				MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AddNewCard", false, msg);
				ActivityTarjeta.this.onKo(msg.obj);
			} else {
				MoneyUtils.getInstance().showErrorComm (msg, ActivityTarjeta.this);
			}
		}
	};

	/**
	 *	Ha fallado la introduccion de la tarjeta.
	 */
	protected void onKo(Object obj) {
		if (obj instanceof Response) {
			// Code w2011 (any case), with a non-null getCresol, gets an incorrect-amount dialog
			// whose button only closes it. Any other failure, or an object that is not a Response,
			// shows the manager's error toast.
			if ((((Response) obj).getCresol()!=null)&&(((Response) obj).getStrCode()!=null)&&
					((Response) obj).getStrCode().equalsIgnoreCase("w2011"))
				new AlertDialog.Builder(ActivityTarjeta.this).setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.activity_tarjeta_importe_incorrecto))
				.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
					
				}).show();
			
			else {
				MoneyUtils.getInstance().getCommMgr().showToastError(ActivityTarjeta.this, obj);							
			}
		} else {
			MoneyUtils.getInstance().getCommMgr().showToastError(ActivityTarjeta.this, obj);			
		}
	}
	
	/**
	 *	Se ha realizado OK la introduccion de la tarjeta.
	 */
	protected void onOk(Object obj) {
		if (obj != null) {
			// The current user's account info is replaced only when the response carries one.
			if ((obj instanceof Response) && (((Response)obj).getAccInfo() != null)) {
				Response r = (Response) obj;
				Response.AccInfo myaccInfo = r.getAccInfo();
				MoneyUtils.getInstance().getMe().setAccInfo(myaccInfo);
			}
		}

		// Only the induced-registration source resets the current operation to VOID. The braced
		// block after it runs for both sources.
		if (mySource.equals(SOURCE.REGISTRO_INDUCIDO)) {
			MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
		} 
		{
			Intent i = new Intent (this, MainActivity.class);
			startActivity(i);
			finish();
		} 

	}

	
	/**
	 *	Omitimos la introduccion de tarjeta. 
	 */
	private void onOmitir() {
		//saltar pantalla//
		if (mySource.equals(SOURCE.REGISTRO_INDUCIDO)) {
			// Same reset as in onOk, so skipping and adding leave the operation state alike.
			MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
		} 
		{
			Intent i = new Intent (this, MainActivity.class);
			startActivity(i);
			finish();
		} 		
	}
	

	/**
	 * Every analytics event on this screen uses this name, and it depends on mySource, so it is
	 * only correct once onCreate has parsed the extra.
	 */
	protected String getScreenName() {
		String retorno;
		if (mySource.equals(SOURCE.REGISTRO_INDUCIDO)) {
			retorno = "Registration-Induced-Card";
		} else {
			retorno = "Registration-Card";			
		}
		
		return retorno;
	}

	/**
	 * 	Ciclo de vida de la actividad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) {
			return;
		}

		// The source is read before the open-screen event, so that event and the texts below use
		// the right screen name.
		if (getIntent().hasExtra(EXTRA_SOURCE)) {
			mySource = SOURCE.valueOf(getIntent().getStringExtra(EXTRA_SOURCE));
		}

		MoneyUtils.getInstance().pushEventOpenScreen(getScreenName());

		
		this.setContentView(R.layout.tarjeta);
		overridePendingTransition(R.anim.nextin, R.anim.nextout);

		myEditTextNombre = (EditText) findViewById(R.id.editTextNombre);
		myEditTextTarjeta = (EditText) findViewById(R.id.EditTextTarjeta);
		myEditTextMes = (EditText) findViewById(R.id.editTextMes);
		myEditTextAnio = (EditText) findViewById(R.id.editTextAnio);
		myEditTextCVV = (EditText) findViewById(R.id.editTextCVV);

		
		//ponemos la flecha de omitir//
		TextView myTextViewOmitir = (TextView) findViewById(R.id.textViewOmitir);
		myTextViewOmitir.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
					MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "SkipAddCard");
					onOmitir();
			}
		});	
		
		// The field click listeners only record analytics events and leave the input untouched.
		myEditTextNombre.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "Name");
			}
		});

		myEditTextTarjeta.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "CardNumber");
			}
		});

		myEditTextMes.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "ExpiryMonth");
			}
		});

		myEditTextAnio.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "ExpiryYear");
			}
		});

		myEditTextCVV.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "CVV");
			}
		});

		
		final ImageView myInfo_cvv = (ImageView) findViewById(R.id.imageViewCvv);
		myInfo_cvv.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "HelpCVV");
				onClickCVV();
			}
		});

		final Button myButtonAgregar = (Button) findViewById(R.id.buttonAgregar);
		myButtonAgregar.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "Add NewCard");
				onAgregar();
			}
		});

		//Texto condicional a si hay promocion//
	      if (mySource.equals(SOURCE.REGISTRO_INDUCIDO) && MoneyUtils.getInstance().isEuroToFriendSent()) {
	    	  ((TextView) findViewById(R.id.textViewTarjeta)).setText(R.string.activity_tarjeta_inducido_1);
			  ((TextViewEx) findViewById(R.id.textViewBienvenido)).setText(R.string.activity_tarjeta_inducido_2);
	      } else {
	    	  ((TextView) findViewById(R.id.textViewTarjeta)).setText(R.string.activity_tarjeta_inducido_3);
	    	  ((TextViewEx) findViewById(R.id.textViewBienvenido)).setText(R.string.activity_tarjeta_inducido_4);
	      }
		  
	      // Shows an explanatory popup about how the card is verified, after recording the click.
	      TextView myMicroButton = (TextView) findViewById(R.id.textViewMicro);
	      myMicroButton.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "HowWeDoIt");
					MoneyUtils.getInstance().showPopup(getString(R.string.new_card_popup), ActivityTarjeta.this);
				}
			});

		// Medimos el layout principal una sola vez, tras el primer pintado//
		final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int heightOriginal = layout.getHeight();
				int widhtOriginal = layout.getWidth();
				
			}
		});

		
		
	}

	/**
	 *  Overide of Backpress button or equivalent
	 */
	public void onBackPressed() {
		// Returning without calling super disables the back key here, so the user leaves only by
		// adding a card or skipping.
		return;
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (!checkSingletonStatus()) {
			return;
		}

	}

	/**
	 * 	Muestra el dialogo con informacion del CVV de la tarjeta
	 */
	protected void onClickCVV() {
		Toast.makeText(this, R.string.activity_card_cvv_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 *  	Se ha pulsado en agregar.
	 *  	Comprobamos los datos y damos de alta la tarjeta en el servidor 
	 */
	protected void onAgregar () {
		// If any field is empty, the method returns without showing anything.
		if ( (MoneyUtils.filledString(myEditTextAnio.getText().toString())) && 
			  (MoneyUtils.filledString(myEditTextCVV.getText().toString())) && 
			  (MoneyUtils.filledString(myEditTextMes.getText().toString())) && 
			  (MoneyUtils.filledString(myEditTextNombre.getText().toString())) && 
			  (MoneyUtils.filledString(myEditTextTarjeta.getText().toString())) ) { 
			
			
			// The trimmed length is checked later against 10 to 19 characters inclusive.
			int tarjetaLenght = myEditTextTarjeta.getText().toString().trim().length();

			
			// The alias is the user's name followed by _1.
			String alias = MoneyUtils.getInstance().getMe().getName() + "_" + 1;
			String year = "" + new GregorianCalendar().get(Calendar.YEAR);
			// The first two digits of the current year are joined to the typed year, so a current
			// year starting with 20 and a typed 27 give 2027.
			year = year.substring(0, 2) + myEditTextAnio.getText().toString();
			String month = "";
			// A single-digit month is zero-padded, so a typed 3 becomes 03 and, with the year
			// above, date becomes 202703.
			if (myEditTextMes.getText().toString().trim().length() == 1) {
				month = "0";
			}
			month += myEditTextMes.getText().toString().trim();
			final String date = year + month;

			//Verificar que la fecha de expiracion no sea anterior a la actual//
			GregorianCalendar today = new GregorianCalendar();
		    GregorianCalendar expiracion = new GregorianCalendar();
			expiracion.set(Calendar.YEAR, Integer.parseInt(year));
			expiracion.set(Calendar.MONTH, Integer.parseInt(month));
			expiracion.set(Calendar.DAY_OF_MONTH, 1);
				
			// The one-based month in the zero-based field and day 1 give the first day after the
			// expiry month, at the current time of day.
			if (expiracion.after(today)) {
				// continuamos//
				if (tarjetaLenght >= 10 && tarjetaLenght <= 19) {
					// Warning de micro cargo//
					new AlertDialog.Builder(ActivityTarjeta.this).setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.nueva_tarjeta_warning_microcargo))
					.setPositiveButton(getString(R.string.fragment_home_aceptar), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							// The request uses request id 0 and reads the fields as they are when
							// the user confirms.
							MoneyUtils.getInstance().getCommMgr().addAccount(alias, myEditTextTarjeta.getText().toString(), date,myEditTextCVV.getText().toString(), true, myEditTextNombre.getText().toString(),
									myHandler, 0, ActivityTarjeta.this, null);
							
						}
					})
					.setNegativeButton(getString(R.string.fragment_home_cancelar), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}

					}).show();

					
					
				} else {
					//Etnonces el PAN no es correcto//
					showPopup(getString(R.string.activity_tarjeta_pan_incorrecto));
				}
			} else {
				//las fecha es anterior a la actual//
				showPopup(getString(R.string.activity_tarjeta_expiracion_anterior_fecha_actual));
			}
		}
	}

	
	/**
	 * A child result of RESULT_CODE_FINISH_APP is passed on to this screen's caller and this
	 * screen finishes, carrying the close signal back through the stack.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		  overridePendingTransition(R.anim.previn, R.anim.prevout);		  
	      super.onActivityResult(requestCode, resultCode, intent);
	      if (resultCode == ActivityLoginRegister.RESULT_CODE_FINISH_APP) {
	    	  setResult(ActivityLoginRegister.RESULT_CODE_FINISH_APP);
	    	  finish();
	      }
	  }	
	  
	  
	
}
