/*
 * Runs the sign-up form: it fills the fields from device owner data or from the user's Facebook
 * profile, checks each field as focus leaves it, and shows a green check icon beside each valid
 * one. On Continue, onEnviar runs a chain of checks and opens the terms screen for a result.
 * onActivityResult then sends the registration request with myHandler as the callback. The handler
 * also receives the Facebook callbacks, so profile data and server replies are applied on the
 * thread that created it. On success, registroOk stores the user data and moves on to OTP entry.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.bradavo.yaapmoney.IFBListener;
import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.CommMgr;
import com.bradavo.yaapmoney.comm.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.impl.cookie.DateUtils;

public class ActivityRegistro extends AbstractActivity
	implements OnDateSetListener, IFBListener

{
	
	/**
	 * Single date pattern shared by the birth-date field text, the picker output, the age check
	 * and every parse of that field, so changing it here keeps them consistent.
	 */
	private static final String FORMAT_DATE_REGISTRY = "dd-MM-yyyy";
	
	/**
	 * Intent boolean extra read in onCreate; when absent the form runs in plain (non-Facebook)
	 * mode.
	 */
	public static final String PARAM_USE_FACEBOOK = "PARAM_USE_FACEBOOK";
	/**
	 * Request code for the terms screen; onActivityResult matches it to decide whether to
	 * register.
	 */
	public static final int RETURN_ACTIVITY_TERMS = 5;
	
	/**
	 * Handler message codes for Facebook results; they are kept apart from the 1000/1001 codes
	 * that the handler treats as registration replies.
	 */
	public static final int WHAT_FACEBOOK_INFO_LOADED = 0;
	public static final int WHAT_FACEBOOK_ERROR = 1;	
	
	long inicio;
	long end;
	
	/**
	 * Set from the intent in onCreate and cleared by the handler on a Facebook error. After that,
	 * analytics names drop the Facebook suffix and register() gets null social fields.
	 */
	protected boolean myUseFacebook;
	
	ImageView myImageViewNombre;
	ImageView myImageViewApellido1;
	ImageView myImageViewApellido2;
	ImageView myImageViewTelefono;
	ImageView myImageViewEmail;
	ImageView myImageViewContrasenia;
	ImageView myImageViewContrasenia2;
	ImageView myImageViewProvincia;
	ImageView myImageViewFechaNacimiento;
	ImageView myImageViewInfoTelefono;
	ImageView myImageViewInfoFecha;	
	ImageView myImageViewInfoContrasenia;	
	
	EditText myEditTextNombre;
	EditText myEditTextApellido1;
	EditText myEditTextApellido2;
	EditText myEditTextTelefono;
	EditText myEditTextEmail;
	EditText myEditTextContrasenia;
	EditText myEditTextContrasenia2;
	EditText myEditTextFechaNacimiento;

	/**
	 * Clickable labels that toggle plain/hidden display of the two password fields.
	 */
	TextView myTextViewMostrar;
	TextView myTextViewMostrar2;
	TextView myTextViewPush;
	
    ProgressDialog myProgressDialog = null;
	
	protected Spinner mySpinnerProvincia;
	
	/**
	 * Screen name used for every analytics event on this form: "Registration-Form", or
	 * "Registration-Form-Facebook" while myUseFacebook is set.
	 */
	protected String analiticsAppendFB()
	{
		String retorno = "Registration-Form";
		
		if (myUseFacebook)
		{
			retorno += "-Facebook";
		}
		
		return retorno;
	}
	
    /**
     * Returns false and sends the user back to the splash screen when the shared app state is not
     * valid; callers skip all setup in that case, because views and user data may not be ready.
     */
    @Override
    protected boolean checkSingletonStatus()
    {
        boolean retorno = true;
               
        if (MoneyUtils.isValidNoMatterUserInfo() == false)
        {
            retorno = false;      
            MoneyUtils.launchSplash(this);            
            finish();
        }           
        
        return retorno;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final View view = findViewById(R.id.linearLayout);
        int height = view.getHeight();

    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (checkSingletonStatus())
		{			
			// While Facebook data is still pending (no Facebook social id on the current user),
			// show a progress dialog. The handler cancels it on WHAT_FACEBOOK_INFO_LOADED or
			// WHAT_FACEBOOK_ERROR.
			if (myUseFacebook &&
				MoneyUtils.getInstance().getMe().getIdSocialFB() == null)
			{				
				MoneyUtils.getInstance().showProgressDialog(getString(R.string.activity_register_connecting_facebook), this);
			}
		}
	}
	
	/**
	 * Created when the activity object is built, so the messages it gets (Facebook callbacks from
	 * onFBUserInfo and the error callbacks, plus the register() reply) are handled on that thread,
	 * where views can be touched.
	 */
	private Handler myHandler = new Handler()
	{					
		public void handleMessage(android.os.Message msg)
		{			
			super.handleMessage(msg);

			// Generic handling runs first for every message, before the screen-specific branches
			// below.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityRegistro.this);						

			if (msg.what == WHAT_FACEBOOK_INFO_LOADED)
			{
				MoneyUtils.getInstance().setFbSDKConnected(true);
				MoneyUtils.getInstance().cancelProgressDialog(ActivityRegistro.this);
				showUserInfo(MoneyUtils.getInstance().getFBUser());
			}
		    else if (msg.what == WHAT_FACEBOOK_ERROR)
			{
				// Falling back to plain mode after a Facebook failure means the user can still
				// finish the form by hand.
				myUseFacebook = false;
				MoneyUtils.getInstance().setFbSDKConnected(false);
				MoneyUtils.getInstance().cancelProgressDialog(ActivityRegistro.this);				
				String error = getString(R.string.facebook_error);
				if (msg.obj != null
					&&
				    msg.obj instanceof Exception)
				{
					// Example: an exception whose message is "timeout" makes the popup show the
					// facebook_error text, then ".timeout".
					error += "." + ((Exception)msg.obj).getMessage();
				}				
				MoneyUtils.getInstance().showPopup(error, ActivityRegistro.this);
			}
		    else
			{
			    // Only codes 1000 and 1001 count as a registration reply. Code 1000 is accepted
			    // without isValidResponse, while 1001 must pass it. Any other code goes to
			    // showErrorComm.
			    if (msg.what == 1000 || msg.what == 1001)
			    {
	    			if (msg.what == 1000 || MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))
	    			{
	    				MoneyUtils.getInstance().appsFlyerEvent("pre-registration", "");
	    				
	    				MoneyUtils.getInstance().updateLastPasswordWritten();
	    				
						MoneyUtils.getInstance().pushEventServerResponse(analiticsAppendFB(), "Continue", true, msg); // Continue at registration screen		    				
		    			// processUserInfo must run before the pushes below, because they read the
		    			// user info that it fills in.
		    			MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
		    			MoneyUtils.getInstance().push("client_id", MoneyUtils.getInstance().getUserInfo().getIdYaap());		    			
		    			MoneyUtils.getInstance().push("cd_city", MoneyUtils.getInstance().getUserInfo().getPronvincia());
		    			// Takes the first four characters of the server's date-of-birth string as
		    			// the year, so that string must have at least four characters.
		    			MoneyUtils.getInstance().push("cd_year_birth", MoneyUtils.getInstance().getUserInfo().getDateOfBirth().substring(0, 4));
		    			// Stores the typed password on the current user before registroOk, which
		    			// sets it again along with the other fields.
		    			MoneyUtils.getInstance().getMe().setPassword(myEditTextContrasenia.getText().toString());	    			
		    			registroOk();
	    			}
	    			else
	    			{						
						MoneyUtils.getInstance().pushEventServerResponse(analiticsAppendFB(), "Continue", false, msg); // Continue at registration screen		    				
	    				registroKo(msg.obj);
	    			}				    
			    }
			    else
			    {
			    	// Codes other than the Facebook and registration ones are reported as
			    	// communication errors.
			    	MoneyUtils.getInstance().showErrorComm(msg, ActivityRegistro.this);
			    }					
			}
		}
	};
	
    /**
     * Spinner adapter over the provinces string array. Position 0 is a placeholder drawn in dark
     * green, and verifyProvincia rejects it.
     */
    private class ProvinciaAdapter
    extends BaseAdapter
    implements SpinnerAdapter
    {
        @Override
        public int getCount()
        {
            // The array is read from resources on each call rather than cached, so count and items
            // always come from the same resource.
            return getResources().getStringArray(R.array.provinces).length;
        }

        @Override
        public Object getItem(int position)
        {
            return getResources().getStringArray(R.array.provinces)[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
        {    		
    		// convertView is not reused; each call inflates a new row.
    		View retorno = getLayoutInflater().inflate(R.layout.spinner_provincia, parent, false);
    		
    		TextView tv = (TextView) retorno.findViewById(R.id.textView);
    		tv.setText(getItem(position).toString());
    		
    		// The collapsed spinner shows the placeholder in green and real provinces in white on
    		// a transparent background.
    		if (position == 0) // First item
    		{
        		tv.setTextColor(getResources().getColor(R.color.green_dark));    			
    		}
    		else
    		{
        		tv.setTextColor(Color.WHITE);
    		}
    		tv.setBackgroundColor(Color.TRANSPARENT);
    		
    		return retorno;
    	}
    	
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
    		View retorno = getLayoutInflater().inflate(R.layout.spinner_provincia, parent, false);        	
        	
    		// Converts 15 dp to pixels, rounding to nearest. Example: density 2.0 gives 15*2.0+0.5
    		// = 30.5, so padding is 30 px on each side.
    		final float scale = getResources().getDisplayMetrics().density;
    		int dpAsPixels = (int) (15*scale + 0.5f);
    		
    		TextView tv = (TextView) retorno.findViewById(R.id.textView);
    		tv.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
    		tv.setText(getItem(position).toString());
    		tv.getLayoutParams();
    		if (position == 0)
    		{
        		tv.setTextColor(getResources().getColor(R.color.green_dark));    			
    		}
    		else
    		{
        		tv.setTextColor(Color.BLACK);
    		}
    		tv.setBackgroundColor(Color.WHITE);
    		
    		return retorno;
        }    	
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);		
		
		if (checkSingletonStatus())
		{   
			// Must be read before the first analytics call, since analiticsAppendFB depends on it.
			myUseFacebook = getIntent().getBooleanExtra(PARAM_USE_FACEBOOK, false);
			
	        MoneyUtils.getInstance().pushEventOpenScreen(analiticsAppendFB());
			setContentView(R.layout.registro);
			CheckedTextView ctv = (CheckedTextView) findViewById(R.id.button1);
			ctv.setChecked(true);
	        
	        overridePendingTransition(R.anim.nextin, R.anim.nextout);
			myTextViewMostrar = (TextView) findViewById(R.id.textViewMostrar);
			myTextViewMostrar2 = (TextView) findViewById(R.id.textViewMostrar2);
			myEditTextNombre = (EditText) findViewById(R.id.editTextNombre);
			myEditTextApellido1  = (EditText) findViewById(R.id.editTextApellido1);
			myEditTextApellido2 = (EditText) findViewById(R.id.editTextApellido2);
			myEditTextTelefono = (EditText) findViewById(R.id.editTextTelefono);	
			myEditTextFechaNacimiento = (EditText) findViewById(R.id.editTextFechaNacimiento);
			// Removing the key listener stops typing in the birth-date field, so its text only
			// comes from onDateSet or the Facebook birthday, both in FORMAT_DATE_REGISTRY.
			myEditTextFechaNacimiento.setKeyListener(null);
			myEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
			myEditTextContrasenia = (EditText) findViewById(R.id.editTextContrasenia);
			myEditTextContrasenia2 = (EditText) findViewById(R.id.editTextContrasenia2);
			
			myTextViewMostrar.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{					
					// Toggles only when the input type is exactly text+password. Any other type,
					// including the visible-password one set here, switches back to hidden on the
					// next click.
					if (myEditTextContrasenia.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
					{							
						myEditTextContrasenia.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
						myTextViewMostrar.setText(R.string.password_ocultar);
					}
					else
					{
						myEditTextContrasenia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						myTextViewMostrar.setText(R.string.password_mostrar);
					}
				}
			});
			
			// Same toggle as above, for the repeated password field and its label.
			myTextViewMostrar2.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{					
					if (myEditTextContrasenia2.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
					{							
						myEditTextContrasenia2.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );                                    
						myTextViewMostrar2.setText(R.string.password_ocultar);
					}
					else
					{
						myEditTextContrasenia2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						myTextViewMostrar2.setText(R.string.password_mostrar);
					}
				}
			});
			
			myImageViewNombre = (ImageView) findViewById(R.id.imageViewCheckNombre);
			myImageViewApellido1 = (ImageView) findViewById(R.id.imageViewCheckApellido1);
			myImageViewApellido2 = (ImageView) findViewById(R.id.imageViewCheckApellido2);
			myImageViewTelefono = (ImageView) findViewById(R.id.imageViewCheckTelefono);
			myImageViewProvincia = (ImageView) findViewById(R.id.imageViewCheckProvincia);
			myImageViewFechaNacimiento = (ImageView) findViewById(R.id.imageViewCheckFechaNacimiento);
			myImageViewEmail = (ImageView) findViewById(R.id.imageViewCheckEmail);
			myImageViewContrasenia = (ImageView) findViewById(R.id.imageViewCheckContrasenia);
			myImageViewContrasenia2 = (ImageView) findViewById(R.id.imageViewCheckContraseniaRepeated);
			myImageViewInfoTelefono = (ImageView) findViewById(R.id.imageViewInfoTelefono);
			
			mySpinnerProvincia = (Spinner) findViewById(R.id.spinnerProvincia);
            ProvinciaAdapter adapter = new ProvinciaAdapter();
            mySpinnerProvincia.setAdapter(adapter);
            // Starts on the placeholder, so the province is invalid until the user picks one.
            mySpinnerProvincia.setSelection(0);
            // Each selection logs a click and re-runs the province check.
            mySpinnerProvincia.setOnItemSelectedListener(new OnItemSelectedListener()
            {
    		    @Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    MoneyUtils.getInstance().pushEventButtonClick(analiticsAppendFB(), "Province"); // Press province spinner in registration screen
    		        verifyProvincia();
    			}
    
    			@Override
    			public void onNothingSelected(AdapterView<?> parent)
                {
                }
    		});
			
			myImageViewInfoTelefono.setOnClickListener(new OnClickListener()
			{
                @Override
    			public void onClick(View v)
                {
                    MoneyUtils.getInstance().pushEvent(                        
                        MoneyUtils.TAG_MANAGER_EVENT.buttonClick,                        
                        MoneyUtils.TAG_MANAGER_KEYS.screenName.name(), analiticsAppendFB(),
                        MoneyUtils.TAG_MANAGER_KEYS.buttonName.name(), "InfoPhone");
                    
                    MoneyUtils.getInstance().showPopup(getString(R.string.activity_register_popup_telefono), ActivityRegistro.this);
    			}
    		});		
			
			myImageViewInfoFecha = (ImageView) findViewById(R.id.imageViewInfoFecha);
			
			myImageViewInfoFecha.setOnClickListener(new OnClickListener()
			{
                @Override
    			public void onClick(View v)
                {
                    MoneyUtils.getInstance().pushEventButtonClick(analiticsAppendFB(), "InfoDate"); // Press about date info in registration screen
                    MoneyUtils.getInstance().showPopup(getString(R.string.activity_register_popup_fecha), ActivityRegistro.this);
    			}
    		});
			
			myEditTextFechaNacimiento.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{
					onOpenCalendar();
				}
			});
		
			myImageViewInfoContrasenia = (ImageView) findViewById(R.id.imageViewInfoContrasenia);
			
			myImageViewInfoContrasenia.setOnClickListener(new OnClickListener()
			{
                @Override
    			public void onClick(View v)
                {
                    MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "InfoPassword");                    
                    MoneyUtils.getInstance().showPopup(getString(R.string.activity_register_popup_contrasenia), ActivityRegistro.this);
    			}
    		});	
	        
			// The focus listeners below share one pattern: gaining focus logs a field click, and
			// losing focus runs that field's check so its icon updates.
			myEditTextNombre.setOnFocusChangeListener(new OnFocusChangeListener()
			{
	        	
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyName();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Name");
					}
				}				
			});
			
			myEditTextApellido1.setOnFocusChangeListener(new OnFocusChangeListener()
			{
	        	
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyApellido1();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Surname1");
					}
				}				
			});
			
			myEditTextApellido2.setOnFocusChangeListener(new OnFocusChangeListener()
			{
	        	
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyApellido2();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Surname2");
					}
				}				
			});			
			
			myEditTextTelefono.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyTelefono();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Phone");
					}
				}
			});
			
			myEditTextFechaNacimiento.setOnFocusChangeListener(new OnFocusChangeListener()
			{				
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyFecha();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "DateOfBirth");
					}
				}
			});
			
			myEditTextEmail.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyEmail();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Email");
					}
				}
			});
			
			// The first password field only shows the password rules popup on focus gain. It is
			// checked indirectly through verifyContrasenia2 when the second field loses focus.
			myEditTextContrasenia.setOnFocusChangeListener(new OnFocusChangeListener()
			{	        	
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{					
						MoneyUtils.getInstance().showPopup(getString(R.string.activity_register_popup_contrasenia), ActivityRegistro.this);						
						MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Pwd1"); // Click password 1 field in registration screen
					}
				}				
			});
			
			myEditTextContrasenia2.setOnFocusChangeListener(new OnFocusChangeListener()
			{				
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						verifyContrasenia2();
					}
					else
					{
                        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "Pwd2"); // Click password 2 field in registration screen
					}
				}
			});						
			
			Calendar.getInstance();	
			
			ImageView iv = (ImageView) findViewById(R.id.buttonCalendar);
			iv.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{
					onOpenCalendar();
				}
			});
			
			Button bt = (Button) findViewById(R.id.buttonEnviar);
			bt.setOnClickListener(new OnClickListener()
			{				
				@Override
				public void onClick(View arg0)
				{
					onEnviar();
				}
			});
			
			// In Facebook mode with no cached profile, getFBInfo fetches it and reports back
			// through the IFBListener callbacks. With a cached profile, onFBUserInfo posts the
			// loaded message right away.
			if (myUseFacebook)
			{
				if (MoneyUtils.getInstance().getFBUser() == null)
				{
					MoneyUtils.getInstance().getFBInfo(this, savedInstanceState, this, false);
				}
				else
				{
					onFBUserInfo();				
				}
			}
			else
			{
				// Plain mode prefills name, email and phone from the device owner's data where
				// available.
				String nombre = MoneyUtils.getOwnerName(this);
				String apellido = "";
				
	            if (MoneyUtils.filledString(nombre))
	            {
	            	nombre = nombre.trim();
	            	String nombreOriginal = new String(nombre);
	            	// Splits at the first space. Example: "First Second Third" gives name "First"
	            	// and first surname "Second Third". A name with no space fills only the name
	            	// field.
	            	int indexBlank = nombre.indexOf(" ");
	            	
	            	if (indexBlank != -1)
	            	{
	            		nombre = nombre.substring(0, indexBlank);
	            		apellido = nombreOriginal.trim().substring(indexBlank + 1);
	            	}	            	
	            	myEditTextNombre.setText(nombre);
	            	
	            	if (MoneyUtils.filledString(apellido))
	            	{
	            		myEditTextApellido1.setText(apellido);
	            	}
	            }

	            String email = MoneyUtils.getOwnerEmail(this);
	            
	            if (MoneyUtils.filledString(email))
	            {
	            	myEditTextEmail.setText(email);
	            }				

	            String telefono = MoneyUtils.getOwnerPhone(this);
	            
	            if (MoneyUtils.filledString(telefono))
	            {
	            	// The phone is stored without area code or spaces so that it can fit the
	            	// 9-digit rule in verifyTelefono.
	            	telefono = MoneyUtils.removeAreaCodeAndSpaces(telefono);
	            	myEditTextTelefono.setText(telefono);
	            }				
			}
			
			// Prefilled text does not trigger focus checks, so all icons start hidden whatever was
			// filled in.
			clearChecks();
		}
    }

	/**
	 * Opens a date picker set to today's date. The chosen date comes back through onDateSet,
	 * because this activity is passed as the listener.
	 */
	protected void onOpenCalendar()
	{
        MoneyUtils.getInstance().pushEventFieldClick(analiticsAppendFB(), "DateOfBirth"); // Click calendar in registration screen	
		GregorianCalendar cal = new GregorianCalendar();
		
		DatePickerDialog dt = new DatePickerDialog(this, this,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
				);
		
		dt.show();
	}
	
	/**
	 * Checks run in a fixed order: email, matching passwords, password rules, phone, all required
	 * fields, password rules again, then age. The first failure shows its own alert and stops.
	 * Only when all pass does the terms screen open.
	 */
	protected void onEnviar()
	{
        MoneyUtils.getInstance().pushEventButtonClick(analiticsAppendFB(), "Continue"); // Button continue in registration screen
		if (verifyEmail())
		{
		    // Compares the raw text, including any leading or trailing spaces.
		    if (myEditTextContrasenia.getText().toString().equals(myEditTextContrasenia2.getText().toString()))
		    {
		        if (MoneyUtils.verifyPCIPassword(myEditTextContrasenia.getText().toString()))
		        {
		            if (verifyTelefono())
		            {
		                if (verify())
		                {
		                    if (MoneyUtils.verifyPCIPassword(myEditTextContrasenia.getText().toString()))
		                    {
		                        // Age is judged from the birth-date field text in
		                        // FORMAT_DATE_REGISTRY.
		                        if (isMayorEdad(myEditTextFechaNacimiento.getText().toString()))
		                        {
									Intent i = new Intent(this, ActivityTerms.class);									
									// The result comes back in onActivityResult under
									// RETURN_ACTIVITY_TERMS; registration is only sent from there.
									startActivityForResult(i, RETURN_ACTIVITY_TERMS);
		                        }
		                        else
								{
									AlertDialog dialog = new AlertDialog.Builder(this)
									.setTitle(getString(R.string.app_name))
									.setMessage(getString(R.string.activity_register_popup_fecha))
									.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
									{
									    public void onClick(DialogInterface dialog, int which)
										{
										}										
									}).show();
		                        }
		                    }
		                }
		                else
						{
							AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(getString(R.string.app_name))
							.setMessage(getString(R.string.activity_register_check_fill_all))
							.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
							{
							    public void onClick(DialogInterface dialog, int which)
								{
								}										
							}).show();
		                }
		            }
		            else
					{
						AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name))
						.setMessage(getString(R.string.activity_register_invalid_phone))
						.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
						{
						    public void onClick(DialogInterface dialog, int which)
							{
							}										
						}).show();
		            }
		        }
		        else
				{
					AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.activity_register_popup_contrasenia))
					.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int which)
						{
						}										
					}).show();
		        }
		    }
		    else
			{
				AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.activity_register_check_same_passwords))
				.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int which)
					{
					}										
				}).show();
		    }
		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.app_name))
			.setMessage(getString(R.string.activity_registro_email_incorrecto))
			.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
				{
				}										
			}).show();
		}
	}
	
	/**
	 * Failed registration replies are shown as a toast built from the reply object.
	 */
	protected void registroKo(Object obj)
	{
	    MoneyUtils.getInstance().getCommMgr().showToastError(this, obj);
	}
	
	/**
	 * Runs only after a successful registration reply. It saves the registered flag and email,
	 * copies the form into the current user, starts the OTP screen and closes this form.
	 */
	private void registroOk()
	{
		// commit() writes synchronously, so both values are stored before the next activity
		// starts.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("PREFERENCE_ALREADY_REGISTERED", true);
		editor.commit();
		
	    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	    e.putString("PREFERENCE_EMAIL", myEditTextEmail.getText().toString());
	    e.commit();		
		
	    // The name maps to name, the first surname to middle name and the second surname to last
	    // name.
	    MoneyUtils.getInstance().getMe().setName(myEditTextNombre.getText().toString());
	    MoneyUtils.getInstance().getMe().setMiddleName(myEditTextApellido1.getText().toString());
	    MoneyUtils.getInstance().getMe().setLastName(myEditTextApellido2.getText().toString());	    
	    MoneyUtils.getInstance().getMe().addPhoneNumber(myEditTextTelefono.getText().toString());
	    MoneyUtils.getInstance().getMe().setPassword(myEditTextContrasenia.getText().toString());
	    MoneyUtils.getInstance().getMe().addEmail(myEditTextEmail.getText().toString());
	    
	    try
	    {
        	// A birth date that fails to parse is only logged; the user's birthday then stays
        	// unset and the flow continues.
        	DateFormat format = new SimpleDateFormat(FORMAT_DATE_REGISTRY);
        	Date d = format.parse(myEditTextFechaNacimiento.getText().toString());
        	MoneyUtils.getInstance().getMe().setBirthDay(d);	    	
	    }
	    catch(Exception ex)
	    {
	    	LogMgr.getInstance().error("Error parsing date", ex);
	    }
	    
		Intent i = new Intent(this, ActivityOtp.class);
		startActivity(i);
		
		// RESULT_FIRST_USER tells the caller that registration completed, as opposed to a back
		// press.
		setResult(Activity.RESULT_FIRST_USER);
		
		finish();		
	}
	
	/**
	 * Uses short-circuit &&, so once a check fails the later ones do not run and their icons keep
	 * their last state. The second surname is not required.
	 */
	protected boolean verify()
	{
		return (verifyName()
				&& verifyApellido1()
				&& verifyTelefono()
				&& verifyEmail()
				&& verifyContrasenia()
				&& verifyContrasenia2()
				&& verifyFecha()
				&& verifyProvincia());
	}
	
	protected String verifyFields()
    {
	    return null;
    }
	
	/**
	 * Runs every check without short-circuit so all icons reflect the current field values. Used
	 * after Facebook prefill.
	 */
	protected void verifyAll()
	{
		verifyName();
		verifyApellido1();
		verifyApellido2();
		verifyTelefono();
		verifyEmail();
		verifyProvincia();
		verifyContrasenia();
		verifyContrasenia2();
		verifyFecha();
	}
	
	/**
	 * Valid when the trimmed name is non-empty and MoneyUtils.verifyLettersAnSpaces accepts the
	 * raw text. The check icon shows only in that case.
	 */
	protected boolean verifyName()
	{		
		boolean retorno = false;
		
		if (myEditTextNombre.getText().toString().trim().length() > 0 && MoneyUtils.verifyLettersAnSpaces(myEditTextNombre.getText().toString()))
		{
			myImageViewNombre.setVisibility(View.VISIBLE);
			retorno = true;
		}
		else
		{
			myImageViewNombre.setVisibility(View.INVISIBLE);
		}
		
		return retorno;
	}
	
	protected boolean verifyApellido1()
	{
		boolean retorno = false;
		
		if (myEditTextApellido1.getText().toString().trim().length() > 0 && MoneyUtils.verifyLettersAnSpaces(myEditTextApellido1.getText().toString()))
		{
			myImageViewApellido1.setVisibility(View.VISIBLE);
			retorno = true;
		}
		else
		{
			myImageViewApellido1.setVisibility(View.INVISIBLE);
		}
		
		return retorno;
	}
	
	protected boolean verifyApellido2()
	{
		boolean retorno = false;
		
		if (myEditTextApellido2.getText().toString().trim().length() > 0 && MoneyUtils.verifyLettersAnSpaces(myEditTextApellido2.getText().toString()))
		{
			myImageViewApellido2.setVisibility(View.VISIBLE);
			retorno = true;
		}
		else
		{
			myImageViewApellido2.setVisibility(View.INVISIBLE);
		}	
		
		return retorno;
	}	
	
	/**
	 * A valid phone has exactly 9 characters after trimming, matches the platform phone pattern
	 * and starts with 6 or 7. Example: "612345678" passes; "912345678" fails on the first digit;
	 * "61234567" fails on length.
	 */
	protected boolean verifyTelefono()
	{
		boolean retorno = false;
		
		if (myEditTextTelefono.getText().toString().trim().length() == 9
				&&
			Patterns.PHONE.matcher(myEditTextTelefono.getText().toString()).matches() &&
			(myEditTextTelefono.getText().toString().trim().startsWith("6")
				||
			myEditTextTelefono.getText().toString().trim().startsWith("7"))
				)
		{
			myImageViewTelefono.setVisibility(View.VISIBLE);			
			retorno = true;			
		}
		else
		{
			myImageViewTelefono.setVisibility(View.INVISIBLE);
		}
		
		return retorno;		
	}
	
	protected boolean verifyEmail()
	{
		boolean retorno = false;
		
		if (myEditTextEmail.getText().toString().trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(myEditTextEmail.getText().toString()).matches())
		{
			myImageViewEmail.setVisibility(View.VISIBLE);
			retorno = true;
		}
		else
		{
			myImageViewEmail.setVisibility(View.INVISIBLE);
		}			
		
		return retorno;
	}
	
	/**
	 * Any real province (position 1 or above) is valid; position 0 is the placeholder. This check
	 * does not change any icon.
	 */
	protected boolean verifyProvincia()
	{
		boolean retorno;
		
		if (this.mySpinnerProvincia.getSelectedItemPosition() > 0)
		{
		    retorno = true;
		}
        else
        {
            retorno = false;
        }

		return retorno;
	}
	
	/**
	 * Returns true only when the field parses and the birth date is not after this moment minus 18
	 * years. A parse failure returns false.
	 */
	protected boolean isMayorEdad(String aDate)
	{
		boolean retorno = false;
		
		if (MoneyUtils.filledString(aDate))
		{
	    	DateFormat format = new SimpleDateFormat(FORMAT_DATE_REGISTRY);
	    	
	    	try
	    	{
	        	Date d = format.parse(myEditTextFechaNacimiento.getText().toString());
	        	
	        	GregorianCalendar today = new GregorianCalendar();
	        	// The limit keeps the current time of day while the parsed date is at midnight, so
	        	// a user whose 18th birthday is today passes.
	        	today.add(GregorianCalendar.YEAR, -18);
	        	
	        	if (d.after(today.getTime()) == false)
	        	{
	        		retorno = true;
	        	}
	    	}
	    	catch(ParseException e)
	    	{
	    		e.printStackTrace();
	    	}
		}
		
		return retorno;
	}
	
	/**
	 * Only checks that some date is present. Age is checked separately by isMayorEdad in onEnviar.
	 */
	protected boolean verifyFecha()
	{
		boolean retorno = false;			
	
		if (myEditTextFechaNacimiento.getText().toString().trim().length() > 0)
		{
			myImageViewFechaNacimiento.setVisibility(View.VISIBLE);
			retorno = true;
		}
		else
		{
			myImageViewFechaNacimiento.setVisibility(View.INVISIBLE);
		}
		
		return retorno;		
	}
	
	/**
	 * Valid when the trimmed password is non-empty and meets MoneyUtils.verifyPCIPassword.
	 */
	protected boolean verifyContrasenia()
	{
		boolean retorno = false;			
		
		if (myEditTextContrasenia.getText().toString().trim().length() > 0
		        &&
		    MoneyUtils.verifyPCIPassword(myEditTextContrasenia.getText().toString().trim()))
		{
			myImageViewContrasenia.setVisibility(View.VISIBLE);
			retorno = true;
		}
		else
		{
			
			myImageViewContrasenia.setVisibility(View.INVISIBLE);
		}
		
		return retorno;		
	}		
	
	/**
	 * Runs verifyContrasenia first, which also updates the first password's icon. The repeat is
	 * valid only if the first password is valid and the two trimmed values match.
	 */
	protected boolean verifyContrasenia2()
	{
		boolean retorno = false;			
		
		if (verifyContrasenia() &&
				myEditTextContrasenia2.getText().toString().trim().length() > 0)
		{
			if (myEditTextContrasenia.getText().toString().trim().equals(myEditTextContrasenia2.getText().toString().trim()))
			{
				myImageViewContrasenia2.setVisibility(View.VISIBLE);
				retorno = true;
			}
			else
			{
				myImageViewContrasenia2.setVisibility(View.INVISIBLE);
			}
			
		}
		else
		{
			myImageViewContrasenia2.setVisibility(View.INVISIBLE);
		}
		
		return retorno;		
	}
	
	/**
	 * Fills the form from the Facebook profile, checks all fields, then starts a background thread
	 * that saves the profile picture.
	 */
	private void showUserInfo(final GraphUser user)
	{								
		// Icons are reset before the new values, and verifyAll below sets them again.
		clearChecks();
		
		if (user.getFirstName() != null)
		{
			myEditTextNombre.setText(user.getFirstName());
		}
		
		if (user.getMiddleName() != null)
		{
			myEditTextApellido1.setText(user.getMiddleName());
		}
		
		if (user.getLastName() != null)
		{
			myEditTextApellido2.setText(user.getLastName());
		}
		
		// The birthday arrives as MM/dd/yyyy and is rewritten in FORMAT_DATE_REGISTRY. If parsing
		// fails, the field is left unchanged.
		if (user.getBirthday() != null)
		{
		    SimpleDateFormat parserOrigen = new SimpleDateFormat("MM/dd/yyyy");
		    SimpleDateFormat parserDestino = new SimpleDateFormat(FORMAT_DATE_REGISTRY);
		    try
		    {
                Date date = parserOrigen.parse(user.getBirthday());
                String texto = parserDestino.format(date);		            
                myEditTextFechaNacimiento.setText(texto);		        
		    }
		    catch(ParseException e)
		    {
		        e.printStackTrace();
		    }
		}
        
		// The email is read as a generic property; when it is absent the field keeps any earlier
		// text.
		if (user.getProperty("email") != null)
		{
		    myEditTextEmail.setText(user.getProperty("email").toString());
		}
		verifyAll();
		
		// The picture is downloaded off the calling thread because it needs network access. This
		// thread only touches the current user and the file, not the views.
		Thread t = new Thread()
		{
			public void run ()
			{
				super.run();
				
				String url = "https://graph.facebook.com/" + user.getId() + "/picture?width=9999&height=9999";
				
				try
				{
					// Locks the shared monitor so that this download-and-write does not overlap
					// any other block that locks the same object.
					synchronized(MoneyUtils.getInstance().getMonitorImagesFB())
					{
						URL aUrl = new URL(url);
						HttpURLConnection con = (HttpURLConnection)aUrl.openConnection();
						con.connect();
						String dateString = con.getHeaderField("Last-Modified"); // Take date of last update
						
						if (dateString != null) DateUtils.parseDate(dateString);
						
						// Decodes the picture from a second request to the same address. A null
						// result skips both the in-memory image and the file.
						Drawable drawableMeFacebook = Drawable.createFromStream((InputStream) new URL(url).getContent(), null);
						
						if (drawableMeFacebook != null)
						{
							MoneyUtils.getInstance().getMe().setImageBig(drawableMeFacebook);
							
							String fileMe = MoneyUtils.getInstance().getPhotoPathMeFB();						
							
							Bitmap bm = MoneyUtils.drawableToBitmap(drawableMeFacebook);																		
							
							File file = new File(fileMe);						
							
							// An existing file is deleted and recreated, so the saved picture
							// fully replaces the previous one.
							if (file.exists())
							{
								file.delete();
							}
							
							file.createNewFile();						
							FileOutputStream fOut = new FileOutputStream(file);
							// Saved as JPEG at quality 100.
							bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							
							fOut.flush();
							fOut.close();											
						}
					}						
				}
				catch (Exception e)
				{
					// Any download or file failure is only logged; the form works without the
					// picture.
					Log.d("TAG","Error getting image", e);
				}						
			}
		};
		t.start();
	}
	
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
	
	/**
	 * Builds an analytics reason listing each field as _OK or _KO, separated by slashes, then logs
	 * a cancel event.
	 */
	@Override
	public void onBackPressed()
	{
	    // The base call finishes the activity, but the code below still runs in this call. The
	    // verify calls also update the check icons.
	    super.onBackPressed();

	    // Example: a valid name and empty surnames give a reason that starts
	    // "Name_OK/Surname1_KO/Surname2_KO/".
	    String reason = "";
        if (verifyName())
        {
	        reason += "Name_OK";
        }
        else
        {
	        reason += "Name_KO";
        }
        reason += "/";
        
        if (verifyApellido1())
        {
	        reason += "Surname1_OK";
        }
        else
        {
	        reason += "Surname1_KO";
        }
        reason += "/";
        
        if (verifyApellido2())
        {
	        reason += "Surname2_OK";
        }
        else
        {
	        reason += "Surname2_KO";
        }
        reason += "/";
          
	    if (verifyTelefono())
	    {
	        reason += "Phone_OK";
	    }
	    else
	    {
	        reason += "Phone_KO";
	    }
	    reason += "/";
	    
        if (verifyProvincia())
        {
	        reason += "Province_OK";
        }
        else
        {
	        reason += "Province_KO";
        }
        reason += "/";
        
	    if (verifyFecha())
	    {
	        reason += "DateOfBirth_OK";
	    }
	    else
	    {
	        reason += "DateOfBirth_KO";
	    }
	    reason += "/";
	    
	    if (verifyEmail())
	    {
	        reason += "Email_OK";
	    }
	    else
	    {
	        reason += "Email_KO";
	    }
	    reason += "/";
	    
	    if (verifyContrasenia())
	    {
	        reason += "Pwd1_OK";
	    }
	    else
	    {
	        reason += "Pwd1_KO";
	    }
	    reason += "/";
        reason += "/";
	    
	    if (verifyContrasenia2())
	    {
	        reason += "Pwd2_OK";
	    }
	    else
	    {
	        reason += "Pwd2_KO";
	    }
	    reason += "/";     	   
        
	    MoneyUtils.getInstance().pushEventCancelForm(analiticsAppendFB(), reason); // Back pressed at register form
        MoneyUtils.getInstance().pushEventButtonClick(analiticsAppendFB(), "Cancel"); // Cancel press at register form
        
	    overridePendingTransition(R.anim.previn, R.anim.prevout);
	}
	
	/**
	 * Hides every check icon; each one reappears only when its verify method passes.
	 */
	protected void clearChecks()
	{
		myImageViewApellido1.setVisibility(View.INVISIBLE);
		myImageViewApellido2.setVisibility(View.INVISIBLE);
		myImageViewProvincia.setVisibility(View.INVISIBLE);
		myImageViewContrasenia.setVisibility(View.INVISIBLE);
		myImageViewContrasenia2.setVisibility(View.INVISIBLE);			
		myImageViewEmail.setVisibility(View.INVISIBLE);		
		myImageViewFechaNacimiento.setVisibility(View.INVISIBLE);		
		myImageViewNombre.setVisibility(View.INVISIBLE);		
		myImageViewTelefono.setVisibility(View.INVISIBLE);				
	}
	
	/**
	 * Handles the terms result and, in Facebook mode, forwards results to the Facebook session,
	 * which needs them to finish login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// The animation is set first, so it applies to every path, including the early finish.
		overridePendingTransition(R.anim.previn, R.anim.prevout);
		super.onActivityResult(requestCode, resultCode, data);
				
		if (myUseFacebook)
		{
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);			
		}
		
		// A finish-app code from any child screen is passed up to this screen's caller before this
		// screen closes.
		if (resultCode == ActivityLoginRegister.RESULT_CODE_FINISH_APP)
		{
			setResult(ActivityLoginRegister.RESULT_CODE_FINISH_APP);
			finish();
			return;
		}
		else if (requestCode == RETURN_ACTIVITY_TERMS)
		{
			// Accepting the terms sends the registration request; any other result is treated as
			// backing out of the form.
			if (resultCode == Activity.RESULT_OK)
			{
				// Stays null if the birth date fails to parse, and is then sent to register() as
				// null.
				Date d = null;
				
                try
                {
                    DateFormat formatOrigen = new SimpleDateFormat(FORMAT_DATE_REGISTRY);
                    DateFormat formatDestino = new SimpleDateFormat("yyyyMMdd");
                    d = formatOrigen.parse(myEditTextFechaNacimiento.getText().toString());
                    MoneyUtils.getInstance().getMe().setBirthDay(d);
                }
                catch(Exception ex)
                {
                    LogMgr.getInstance().error("Error parsing date", ex);
                }
                
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MoneyUtils.getInstance().getContext());
                
                // Each campaign attribution value falls back to a default when its preference key
                // is absent. Example: with no stored source, "organico" is pushed and sent.
                String aCampania = "lanzamiento";
                if (sp.contains("PREFERENCE_APPSFLYER_CAMPAIGN"))
                {
                    aCampania = sp.getString("PREFERENCE_APPSFLYER_CAMPAIGN", null);
                }
                MoneyUtils.getInstance().push("cd_af_campaign", aCampania);
                
                String aPartner = "yaap";
                if (sp.contains("PREFERENCE_APPSFLYER_PARTER"))
                {
                    aPartner = sp.getString("PREFERENCE_APPSFLYER_PARTER", null);
                }
                MoneyUtils.getInstance().push("cd_af_partner", aPartner);
                
                String aSource = "organico";
                if (sp.contains("PREFERENCE_APPSFLYER_SOURCE"))
                {
                    aSource = sp.getString("PREFERENCE_APPSFLYER_SOURCE", null);
                }
                MoneyUtils.getInstance().push("cd_af_source", aSource);
                
                String aMedium = "directo";
                if (sp.contains("PREFERENCE_APPSFLYER_MEDIUM"))
                {
                    aMedium = sp.getString("PREFERENCE_APPSFLYER_MEDIUM", null);
                }
                MoneyUtils.getInstance().push("cd_af_medium", aMedium);
                
                // The form id tells Facebook and plain registrations apart.
                String idForm;
                if (myUseFacebook)
                {
                    idForm = "ANDROID1F";
                }
                else
                {
                    idForm = "ANDROID1";
                }
                
                String aOther = "";
                if (sp.contains("PREFERENCE_APPSFLYER_OTHER"))
                {
                    aOther = sp.getString("PREFERENCE_APPSFLYER_OTHER", null);
                }
                // A non-null campaign id from MoneyUtils takes precedence over the stored "other"
                // value.
                if (MoneyUtils.getInstance().getSharedPreferenceIdCampign() != null)
                {
                    aOther = MoneyUtils.getInstance().getSharedPreferenceIdCampign();
                }
                
                MoneyUtils.getInstance().push("cd_af_other", aOther);
                
                // The reply goes to myHandler, where codes 1000/1001 lead to registroOk or
                // registroKo. Social network type, token and id are sent only in Facebook mode.
                MoneyUtils.getInstance().getCommMgr().register(
						myEditTextEmail.getText().toString(),
						myEditTextEmail.getText().toString(),
						MoneyUtils.getInstance().getDefaultAreaCode(),
						MoneyUtils.removeAreaCodeAndSpaces(myEditTextTelefono.getText().toString()),
						myEditTextNombre.getText().toString(),
						myEditTextContrasenia.getText().toString(),
						myEditTextNombre.getText().toString(),
						myEditTextApellido1.getText().toString(),
						myEditTextApellido2.getText().toString(),
						d,
						null,
						mySpinnerProvincia.getSelectedItem().toString(),
						myUseFacebook ? CommMgr.SOCIAL_NETWORK_TYPE.FACEBOOK : null,
						myUseFacebook ? MoneyUtils.getInstance().getMe().getTokenSocial() : null,
						myUseFacebook ? MoneyUtils.getInstance().getMe().getIdSocialFB() : null,
						MoneyUtils.getInstance().getPushToken(),
						"T", // TCs always ok
						MoneyUtils.getInstance().getUniqueID(),
						"APPANDROID",
						MoneyUtils.applicationIsSystemApp(getApplicationContext()),
						aCampania,
						aPartner,
						aSource,
						aMedium,
						idForm,
						aOther,
						null, 
						null,
						myHandler,
						0, this, null);
			}
			else
			{
				// Declining the terms closes the form through the same path as a back press, so
				// the cancel analytics are logged too.
				onBackPressed();
			}
		}		
	}
	
	/**
	 * The picker's month is zero-based and goes straight into Calendar.MONTH. Example: month index
	 * 4 and day 7 produce "07-05-" followed by the year.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DATE, dayOfMonth);
		
    	DateFormat format = new SimpleDateFormat(FORMAT_DATE_REGISTRY);		
		myEditTextFechaNacimiento.setText(format.format(cal.getTime()));
		verifyFecha();
	}
	
	/**
	 * Facebook callbacks may arrive on another thread, so the profile is applied through the
	 * handler rather than here.
	 */
	@Override
	public void onFBUserInfo()
	{
		myHandler.sendEmptyMessage(ActivityRegistro.WHAT_FACEBOOK_INFO_LOADED);
	}

	/**
	 * These three download callbacks take no action on this screen.
	 */
	@Override
	public void onFBListDownloaded()
	{
	}	
	
	@Override
	public void onFBPhotosDownloaded()
	{
	}
	
	@Override
	public void onFBOnePhotoDownloaded()
	{
	}
	
	/**
	 * A cancelled Facebook login is handled like a Facebook error: the exception travels in the
	 * message so its text can be shown.
	 */
	@Override
	public void onFBUserCancelledLogin(Exception ex)
	{
		Message message = new Message();
		message.what = ActivityRegistro.WHAT_FACEBOOK_ERROR;
		message.obj = ex;
		myHandler.sendMessage(message);
	}
	
	/**
	 * The handler shows the exception's message and falls back to plain mode.
	 */
	@Override
	public void onFBFacebookException(Exception ex)
	{
		Message message = new Message();
		message.what = ActivityRegistro.WHAT_FACEBOOK_ERROR;
		message.obj = ex;
		myHandler.sendMessage(message);				
	}
}
