/*
 * Drives the registration form: name, phone, email, password, a security-question answer and
 * acceptance of the terms. Each field is checked when it loses focus, and a check icon is shown
 * while its value is valid. When the host intent asks for Facebook, the profile is fetched through
 * MoneyUtils, and the IFBListener callbacks post messages to myHandler so the form is filled on
 * the handler's thread. Otherwise the form is prefilled from the device owner's data. onEnviar
 * validates everything and calls CommMgr.register with myHandler as the callback; on success the
 * handler saves preferences and opens ActivityOtp, whose result is passed back to the host
 * activity.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.bradavo.yaapmoney.IFBListener;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.MoneyUtils.SOURCE;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.CommMgr;
import com.bradavo.yaapmoney.comm.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.impl.cookie.DateUtils;

public class FragmentRegistroMejorado1 extends AbstractFragment implements IFBListener{

	/**
	 * Request code for opening ActivityTerms; onActivityResult only acts on RESULT_OTP, so a
	 * result for this code is ignored.
	 */
	public static final int RETURN_ACTIVITY_TERMS = 5;
	/**
	 * Boolean intent extra read in onViewCreated; when true, the form is prefilled from Facebook
	 * and the registration is sent with Facebook social data.
	 */
	public static final String PARAM_USE_FACEBOOK = "PARAM_USE_FACEBOOK";
	/**
	 * Intent extra holding a SOURCE enum name; it is read with SOURCE.valueOf and forwarded to
	 * ActivityOtp.
	 */
	public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
	
	/**
	 * Stays NORMAL unless the intent carries EXTRA_SOURCE; it selects the screen name and whether
	 * the OTP screen is started for a result.
	 */
	private SOURCE mySource = SOURCE.NORMAL;
	
	EditText myEditTextNombre;
	EditText myEditTextTelefono;
	EditText myEditTextEmail;
	EditText myEditTextContrasenia;
	EditText myEditTextRespuesta;
	ImageView myImageViewNombre;
	ImageView myImageViewRespuesta;
	ImageView myImageViewEmail;
	ImageView myImageViewTelefono;
	ImageView myImageViewContrasenia;
	ImageView myImageViewInfoTelefono;
	ImageView myImageViewInfoContrasenia;
	CheckBox myCheckBoxAcepto;
	TextView myTextViewAcepto;
	TextView myTextViewMostrar;
	/**
	 * Comes from the intent extra EXTRA_RESPONSE_SECURITY_QUESTIONS; its list order matches the
	 * spinner, so the selected position maps back to a question id.
	 */
	Response myResponseSecurityQuestions;
	/**
	 * Question texts in the same order as myResponseSecurityQuestions' list, used as the spinner's
	 * data.
	 */
	String mySecurityQuestions[];
	protected Spinner mySpinnerPregunta;
	/**
	 * Request code for ActivityOtp, matched in onActivityResult.
	 */
	private static final int RESULT_OTP = 0;
	
	/**
	 * Set from the intent in onViewCreated and cleared on a Facebook error; it chooses the form
	 * id, the social parameters sent to register and the analytics suffix.
	 */
	boolean myUseFacebook = false;
	
	public static final int WHAT_FACEBOOK_INFO_LOADED = 0;
	public static final int WHAT_FACEBOOK_ERROR = 1;
	
	/**
	 * A Handler with no explicit Looper uses the looper of the thread that builds the fragment, so
	 * every branch below touches views on that thread.
	 */
	private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // Every message goes through the generic processing first, whatever its what code,
            // before the specific dispatch below.
            MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, getActivity());
            
            // The profile is ready: mark the SDK connected, close the progress dialog that
            // onResume may have opened, and fill the form.
            if (msg.what == WHAT_FACEBOOK_INFO_LOADED){
            	MoneyUtils.getInstance().setFbSDKConnected(true);
            	MoneyUtils.getInstance().cancelProgressDialog(getActivity());
            	showUserInfo(MoneyUtils.getInstance().getFBUser());
            }else if (msg.what == WHAT_FACEBOOK_ERROR){
            	// Clearing the flag makes a later submission go as a plain registration, with no
            	// social network data.
            	myUseFacebook = false;
            	MoneyUtils.getInstance().setFbSDKConnected(false);
            	MoneyUtils.getInstance().cancelProgressDialog(getActivity());
            	String error = getString(R.string.facebook_error);
            	if (msg.obj != null && msg.obj instanceof Exception){
            		// The exception text is appended after a period to the localized error string.
            		error += "." + ((Exception)msg.obj).getMessage(); 
            	}
            	MoneyUtils.getInstance().showPopup(error, getActivity());
            }else if (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))){
            	
            	MoneyUtils.getInstance().appsFlyerEvent("pre-registration", "");
            	MoneyUtils.getInstance().updateLastPasswordWritten();
        		MoneyUtils.getInstance().pushEventServerResponse(getScreenName(),"Follow",true,msg);
			    
			    // Grabamos datos del register
            	MoneyUtils.getInstance().processUserInfo((Response)msg.obj);
                MoneyUtils.getInstance().push("client_id", MoneyUtils.getInstance().getUserInfo().getIdYaap());
			    MoneyUtils.getInstance().push("cd_city", MoneyUtils.getInstance().getUserInfo().getPronvincia());
			    // Takes the first four characters of the date of birth, so it assumes the value
			    // has at least four, e.g. "1985-03-02" gives "1985".
			    MoneyUtils.getInstance().push("cd_year_birth", MoneyUtils.getInstance().getUserInfo().getDateOfBirth().substring(0, 4));
			    
        		MoneyUtils.getInstance().getMe().setPassword(myEditTextContrasenia.getText().toString());
        		
            	registroOk();
            }else if (msg.what == 1001){
            	MoneyUtils.getInstance().pushEventServerResponse(getScreenName(),"Follow",false,msg);
			    registroKo(msg.obj);
            }else{
            	MoneyUtils.getInstance().showErrorComm(msg, getActivity());
            }
        }
    };
    
    /**
     * Fills name and email only when Facebook returned them, re-runs every check, then loads the
     * profile picture on a worker thread.
     */
    private void showUserInfo(final GraphUser user) {
    	clearChecks();
    	if (user.getFirstName() != null){
    		myEditTextNombre.setText(user.getFirstName());
    	}
    	if (user.getProperty("email") != null){
    		myEditTextEmail.setText(user.getProperty("email").toString());
    	}
    	verifyAll();
    	
    	// The download runs off the calling thread because it performs blocking network and file
    	// I/O.
    	Thread t = new Thread(){
    		public void run() {
    			super.run();
    			String url = "https://graph.facebook.com/" + user.getId()
						+ "/picture?width=9999&height=9999";
    			try {
    				// Locking the shared MoneyUtils monitor makes this download and file write
    				// wait for any other code holding the same lock.
    				synchronized (MoneyUtils.getInstance().getMonitorImagesFB()) {
    	                URL url1 = new URL(url);
    	                HttpURLConnection con = (HttpURLConnection) url1.openConnection();
    	                con.connect();
    	                String dateString = con.getHeaderField("Last-Modified");
    	                if (dateString != null) DateUtils.parseDate(dateString);
    	                
    	                // A second request, through URL.getContent, supplies the stream the
    	                // Drawable is decoded from.
    	                Drawable drawableMeFacebook = Drawable.createFromStream((InputStream) new URL(url)
    							.getContent(), null);
    	                
    	                // A null Drawable, meaning the stream could not be decoded, leaves both
    	                // the Me image and the file untouched.
    	                if (drawableMeFacebook != null){
    	                	MoneyUtils.getInstance().getMe().setImageBig(drawableMeFacebook);
    	                	
    	                	String fileMe = MoneyUtils.getInstance().getPhotoPathMeFB();
    	    				Bitmap bm = MoneyUtils.drawableToBitmap(drawableMeFacebook);
    	    				
    	    				File file = new File(fileMe);
    	    				// The old file is deleted and recreated so the new JPEG fully replaces
    	    				// it.
    	    				if (file.exists()){
    	    					file.delete();
    	    				}
    	    				file.createNewFile();
    	    				FileOutputStream fOut = new FileOutputStream(file);

    	    				// Quality 100 is the top of the 0 to 100 JPEG quality range.
    	    				bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
    	    				fOut.flush();
    	    				fOut.close();
    	                    
    	                }
    				}

    			} catch (Exception e) {
    				// Any failure in the download or the write is only logged; the form keeps
    				// working without the picture.
    				Log.d("TAG", "Error getting image", e);
    			} 
    		}
    	};
    	
    	t.start();
    }

	@Override
    protected boolean checkSingletonStatus(){
    	boolean retorno = true;
    	
    	if (!MoneyUtils.isValidNoMatterUserInfo()){
    		retorno = false;
    		MoneyUtils.launchSplash(getActivity());
		    getActivity().finish();
    	}
    	
    	return retorno;
    }

	/**
	 * Shows the server's error from the response object as a toast and leaves the form open so the
	 * user can retry.
	 */
	protected void registroKo(Object obj){
		MoneyUtils.getInstance().getCommMgr().showToastError(getActivity(), obj);
    }
    
    /**
     * Writes the registered flag and the email with commit, which saves them before the OTP screen
     * opens. Only the ENVIO_UN_EURO source starts OTP for a result, whose outcome onActivityResult
     * relays; every other source passes NORMAL and finishes the host activity right away.
     */
    private void registroOk(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
		editor.putBoolean("PREFERENCE_ALREADY_REGISTERED", true);
		editor.commit();
		
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
		e.putString("PREFERENCE_EMAIL", myEditTextEmail.getText().toString());
		e.commit();
		MoneyUtils.getInstance().getMe().setPassword(myEditTextContrasenia.getText().toString());
		
		if (mySource.equals(MoneyUtils.SOURCE.ENVIO_UN_EURO)){
			Intent i = new Intent(getActivity(), ActivityOtp.class);
			i.putExtra(EXTRA_SOURCE, mySource.name());
			startActivityForResult(i, RESULT_OTP);
		}else{
			Intent i = new Intent(getActivity(), ActivityOtp.class);
			i.putExtra(EXTRA_SOURCE, SOURCE.NORMAL.name());
			startActivity(i);
			getActivity().finish();
		}
    }
    
    /**
     * Yields "Registration-s1personaldata", or "Registration-s1personaldata-facebook" when the
     * Facebook flow is active.
     */
    protected String analiticsAppendFB(){
		String retorno = "Registration-s1personaldata";
		if (myUseFacebook){
			retorno += "-facebook";
		}
		return retorno;
	}
	
    /**
     * The arguments Bundle is empty; every input is read from the host activity's intent in
     * onViewCreated.
     */
    public static FragmentRegistroMejorado1 newInstance(){
        FragmentRegistroMejorado1 fragment = new FragmentRegistroMejorado1();
  	  	fragment.setArguments(getCallingArguments());
  	  	return fragment;
	}
	
	private static Bundle getCallingArguments(){
  	  	return new Bundle();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onViewCreated runs before this callback, so mySource is already set and the logged
		// screen name reflects the source.
		MoneyUtils.getInstance().pushEventOpenScreen(getScreenName());
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		
		// Relays the OTP result to the host activity with the same code and finishes it, so
		// whoever started the registration sees the outcome.
		if (requestCode == RESULT_OTP) {
            if (resultCode == Activity.RESULT_OK) {
            	getActivity().setResult(Activity.RESULT_OK, null);
        		getActivity().finish();
            }
            if (resultCode == Activity.RESULT_FIRST_USER) {
            	getActivity().setResult(Activity.RESULT_FIRST_USER, null);
        		getActivity().finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
            	getActivity().setResult(Activity.RESULT_CANCELED, null);
            	getActivity().finish();
            }
        }
	}

	public boolean isFacebook() {
		return myUseFacebook;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		return inflater.inflate( R.layout.registro_mejorado_1, container, false);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Work runs only when the state is valid. The connecting dialog appears while the Facebook
		// flow has no social id yet, and the password is hidden again on every resume.
		if (checkSingletonStatus()) {
			if (myUseFacebook && MoneyUtils.getInstance().getMe().getIdSocialFB() == null){
				MoneyUtils.getInstance().showProgressDialog(getString(R.string.activity_register_connecting_facebook), getActivity());
			}
			
			mostrarPasswordNoVisible();
		}
	}
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    public String getScreenName() {
    	// Any source other than NORMAL reports the induced-form name.
    	String retorno = "Registration-Induced-Form";
    	
    	if (mySource.equals(SOURCE.NORMAL)){
    		retorno = "Registration-Form";
    	}
    	
        return retorno;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (getActivity().getIntent().hasExtra(EXTRA_SOURCE)){
			// valueOf throws if the extra is not the name of a SOURCE constant.
			mySource = SOURCE.valueOf(getActivity().getIntent().getStringExtra(EXTRA_SOURCE));
		}
		
		myUseFacebook = getActivity().getIntent().getBooleanExtra(PARAM_USE_FACEBOOK, false);
		
		myEditTextNombre = (EditText)getActivity().findViewById(R.id.editTextNombre);
		myEditTextTelefono = (EditText)getActivity().findViewById(R.id.editTextTelefono);
		myEditTextEmail = (EditText)getActivity().findViewById(R.id.editTextEmail);
		myEditTextContrasenia = (EditText)getActivity().findViewById(R.id.editTextContrasenia);
		myEditTextRespuesta = (EditText)getActivity().findViewById(R.id.editTextRespuestaPreguntaSeguridad);
		myCheckBoxAcepto = (CheckBox)getActivity().findViewById(R.id.checkBoxAcepto);
		myTextViewAcepto = (TextView)getActivity().findViewById(R.id.textViewAcepto);
		// The terms label is localized HTML, rendered with Html.fromHtml.
		myTextViewAcepto.setText(Html.fromHtml(getString(R.string.activity_registro_mejorado_1_acepto)));
		myTextViewMostrar = (TextView)getActivity().findViewById(R.id.textViewMostrar);
		// Outside production, a long press on the name field fills the form with test data.
		if (!MoneyUtils.getInstance().isPROEnvironment()){
			//Long click name
			myEditTextNombre.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					int randomNumber = (int)(Math.random() * 1000);
					// Math.random() * 1000 gives 0 to 999, padded to four digits, e.g. 42 becomes
					// "0042". That makes the phone "790100042": nine digits starting with 7, which
					// verifyTelefono accepts.
					String suffix = String.format("%04d", randomNumber);
					
					myEditTextNombre.setText("Pepe");
					myEditTextRespuesta.setText("prueba");
					myEditTextTelefono.setText("79010" + suffix);
					myEditTextEmail.setText("aaaa" + suffix + "@gmail.com");
					myEditTextContrasenia.setText("1111");
					myCheckBoxAcepto.setChecked(true);
					
					verifyAll();
					
					return true;
				}
			});
		}
		
		myCheckBoxAcepto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the checkbox only records an analytics event; the checked state is read
				// later in onEnviar.
				MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "AcceptT&C");
			}
		});
		
		myTextViewMostrar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				actualizarMostrarOculto();
				
			}
		});
		myTextViewAcepto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), ActivityTerms.class);
				// Tapping the terms text opens ActivityTerms; accepting still requires ticking the
				// checkbox.
				startActivityForResult(i, RETURN_ACTIVITY_TERMS);
			}
		});
		
		myImageViewNombre = (ImageView) getActivity().findViewById(R.id.imageViewCheckNombre);
		myImageViewRespuesta = (ImageView) getActivity().findViewById(R.id.imageViewCheckRespuesta);
		myImageViewTelefono = (ImageView) getActivity().findViewById(R.id.imageViewCheckTelefono);
		myImageViewEmail = (ImageView) getActivity().findViewById(R.id.imageViewCheckEmail);
		myImageViewContrasenia = (ImageView) getActivity().findViewById(R.id.imageViewCheckContrasenia);
		
		myImageViewInfoTelefono = (ImageView) getActivity().findViewById(R.id.imageViewInfoTelefono);
		myImageViewInfoTelefono.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MoneyUtils.getInstance().showPopup(getString(R.string.activity_register_popup_telefono), getActivity());
			}
		});
		
		myImageViewInfoContrasenia = (ImageView) getActivity().findViewById(R.id.imageViewInfoContrasenia);
		myImageViewInfoContrasenia.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MoneyUtils.getInstance().showPopup(getString(R.string.activity_register_popup_contrasenia), getActivity());
			}
		});
		
		// Each field uses the same pattern: losing focus validates it and updates its icon, and
		// gaining focus records a field-click event.
		myEditTextNombre.setOnFocusChangeListener(new OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    verifyName();
                }else{
                	MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "Name");
                }
            }
		});
		
		myEditTextRespuesta.setOnFocusChangeListener(new OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    verifyRespuesta();
                }else{
                	MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "Answer");
                }
            }
		});
		
		myEditTextTelefono.setOnFocusChangeListener(new OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    verifyTelefono();
                }else{
                	MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "Phone");
                }
            }
		});
		
		myEditTextEmail.setOnFocusChangeListener(new OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    verifyEmail();
                }else{
                	MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "Email");
                }
            }
		});
		
		myEditTextContrasenia.setOnFocusChangeListener(new OnFocusChangeListener () {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    verifyContrasenia();
                }else{
                	MoneyUtils.getInstance().pushEventFieldClick(getScreenName(), "Pwd1");
                }
            }
		});
		
		Button buttonEnviar = (Button)getActivity().findViewById(R.id.buttonEnviar);
		buttonEnviar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onEnviar();
			}
		});
		
		if (myUseFacebook){
            // With no cached profile, getFBInfo is asked to fetch one and report back to this
            // listener. Otherwise onFBUserInfo is called directly and posts to the handler, taking
            // the same path as a fresh load.
            if (MoneyUtils.getInstance().getFBUser() == null){
    			MoneyUtils.getInstance().getFBInfo(getActivity(), savedInstanceState, this, false);
            }else{
            	onFBUserInfo();
            }
		}else{
			String nombre = MoneyUtils.getOwnerName(getActivity());
			if (MoneyUtils.filledString(nombre)){
				// Only the text before the first space goes into the name field, e.g. "Ana María
				// López" gives "Ana".
				nombre = nombre.trim();
				String nombreOriginal = new String(nombre);
				int indexBlank = nombre.indexOf(" ");
				if (indexBlank != -1){
					nombre = nombre.substring(0, indexBlank);		
					String apellido = nombreOriginal.trim().substring(indexBlank+1);
				}
				myEditTextNombre.setText(nombre);
			}
			
			String email = MoneyUtils.getOwnerEmail(getActivity());
			if (MoneyUtils.filledString(email)){
				myEditTextEmail.setText(email);
			}
			
			String telefono = MoneyUtils.getOwnerPhone(getActivity());
			if (MoneyUtils.filledString(telefono)){
				// The phone field expects the number without area code or spaces, which is the
				// form verifyTelefono checks.
				telefono = MoneyUtils.removeAreaCodeAndSpaces(telefono);
				myEditTextTelefono.setText(telefono);
			}
		}
		
		// The extra must be present: its list sets the array's size and order.
		myResponseSecurityQuestions = (Response) getActivity().getIntent().getSerializableExtra("EXTRA_RESPONSE_SECURITY_QUESTIONS");
		mySecurityQuestions = new String[myResponseSecurityQuestions.getListSecurityQuestions().length];
    	int index = 0;
    	for (Response.SecurityQuestion s:myResponseSecurityQuestions.getListSecurityQuestions()){
    		mySecurityQuestions[index++] = s.getQuestion();
    	}
    	
		mySpinnerPregunta = (Spinner) getActivity().findViewById(R.id.spinnerPregunta);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mySecurityQuestions);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mySpinnerPregunta.setAdapter(adapter);
	    // The first question is preselected; the selection listener does nothing, and the position
	    // is read only on submit.
	    mySpinnerPregunta.setSelection(0);
	    mySpinnerPregunta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    });
	    
	    // Hiding the icons and then verifying everything makes them match any prefilled values.
	    clearChecks();
	    verifyAll();
	}
	
	/**
	 * Checks run in order: email, password rule, phone, full verify, then terms, and the first
	 * failure shows its own dialog. Only when all pass is register called and ok set; otherwise a
	 * per-field reason is sent to analytics.
	 */
	protected void onEnviar(){
		boolean ok = false;
		
		if (verifyEmail()){
			if (MoneyUtils.verifyPCIPassword(myEditTextContrasenia.getText().toString())){
				if (verifyTelefono()){
					if (verify()){
						if (myCheckBoxAcepto.isChecked()){
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MoneyUtils.getInstance().getContext());
							String aCampania = "lanzamiento";
							// Each attribution value uses its default only when the preference key
							// is missing; a stored value is sent as is.
							if (sp.contains("PREFERENCE_APPSFLYER_CAMPAIGN")){
								aCampania = sp.getString("PREFERENCE_APPSFLYER_CAMPAIGN", null);
							}
							MoneyUtils.getInstance().push("cd_af_campaign", aCampania);
							
							String aPartner = "yaap";
							if (sp.contains("PREFERENCE_APPSFLYER_PARTER")){
								aPartner = sp.getString("PREFERENCE_APPSFLYER_PARTER", null);
							}
							MoneyUtils.getInstance().push("cd_af_partner", aPartner);
							
							String aSource = "organico";
							if (sp.contains("PREFERENCE_APPSFLYER_SOURCE")){
								aSource = sp.getString("PREFERENCE_APPSFLYER_SOURCE", null);
							}
							MoneyUtils.getInstance().push("cd_af_source", aSource);
							
							String aMedium = "directo";
							if (sp.contains("PREFERENCE_APPSFLYER_MEDIUM")){
								aMedium = sp.getString("PREFERENCE_APPSFLYER_MEDIUM", null);
							}
							MoneyUtils.getInstance().push("cd_af_medium", aMedium);
							
							String idForm;
							// The form id tells the server whether the Facebook flow was used.
							if (myUseFacebook){
								idForm = "ANDROID1F";
							}else{
								idForm = "ANDROID1";
							}
							
							String aOther = "";
							if (sp.contains("PREFERENCE_APPSFLYER_OTHER")){
								aOther = sp.getString("PREFERENCE_APPSFLYER_OTHER", null);
							}
							MoneyUtils.getInstance().push("cd_af_other", aOther);
							
							int posPregunta = mySpinnerPregunta.getSelectedItemPosition();
					    	// The spinner position indexes the same list the spinner was built
					    	// from, giving the question id.
					    	int id = myResponseSecurityQuestions.getListSecurityQuestions()[posPregunta].getIdSecurityQuestions();
					    	String respuesta = myEditTextRespuesta.getText().toString();
					    	
							ok = true;
							
							// The response arrives later on myHandler, which then chooses between
							// registroOk and registroKo.
							MoneyUtils.getInstance().getCommMgr().register(myEditTextEmail.getText().toString(), myEditTextEmail.getText().toString(), MoneyUtils.getInstance().getDefaultAreaCode(),
									MoneyUtils.removeAreaCodeAndSpaces(myEditTextTelefono.getText().toString()), myEditTextNombre.getText().toString(), myEditTextContrasenia.getText().toString(),
									myEditTextNombre.getText().toString(), null, null, null, null, null, myUseFacebook ? CommMgr.SOCIAL_NETWORK_TYPE.FACEBOOK : null, myUseFacebook ? MoneyUtils.getInstance().getMe().getTokenSocial() : null,
											myUseFacebook ? MoneyUtils.getInstance().getMe().getIdSocialFB() : null, MoneyUtils.getInstance().getPushToken(), "T", MoneyUtils.getInstance().getUniqueID(), "APPANDROID", MoneyUtils.applicationIsSystemApp(getActivity().getApplicationContext()), 
											aCampania, aPartner, aSource, aMedium, idForm, aOther, id+"", respuesta,
									myHandler, 0, getActivity(), null);
					    	
					    	// The local Me record is updated before the server has answered.
					    	MoneyUtils.getInstance().getMe().getListEmail().add(myEditTextEmail.getText().toString());
					    	MoneyUtils.getInstance().getMe().getListPhoneNumber().add(myEditTextTelefono.getText().toString());
							
							MoneyUtils.getInstance().getMe().setPassword(myEditTextContrasenia.getText().toString());
						}else{
							new AlertDialog.Builder(getActivity())
								.setTitle(getActivity().getString(R.string.app_name))
						        .setMessage(getActivity().getString(R.string.activity_registro_mejorado_1_debes))
						        .setPositiveButton(getActivity().getString(R.string.aceptar), new AlertDialog.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						            }
						        }).show();
						}
					}else{
						new AlertDialog.Builder(getActivity())
							.setTitle(getActivity().getString(R.string.app_name))
						    .setMessage(getActivity().getString(R.string.activity_register_check_fill_all))
						    .setPositiveButton(getActivity().getString(R.string.aceptar), new AlertDialog.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						        }
						    }).show();
					}
				}else{
					new AlertDialog.Builder(getActivity())
	    				.setTitle(getActivity().getString(R.string.app_name))
	    		        .setMessage(getActivity().getString(R.string.activity_register_invalid_phone))
	    		        .setPositiveButton(getActivity().getString(R.string.aceptar), new AlertDialog.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int whichButton) {
	    		            }
	    		        }).show();
				}
			}else{
				new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.app_name))
			        .setMessage(getActivity().getString(R.string.activity_registro_mejorado_1_contrasenia))
			        .setPositiveButton(getActivity().getString(R.string.aceptar), new AlertDialog.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        }).show();
			}
			
		}else{
			new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.app_name))
		        .setMessage(getActivity().getString(R.string.activity_registro_email_incorrecto))
		        .setPositiveButton(getActivity().getString(R.string.aceptar), new AlertDialog.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        }).show();
		}
		
		if (!ok) {
			String reason = "";
			// The reason reads like "Name_OK/Phone_KO/Email_OK/Pwd1_OK/", with a trailing slash;
			// the security answer is not included.
			if (verifyName()){
				reason += "Name_OK";
			}else{
				reason += "Name_KO";
			}
			reason += "/";
			if (verifyTelefono()){
				reason += "Phone_OK";
			}else{
				reason += "Phone_KO";
			}
			reason += "/";
			if (verifyEmail()){
				reason += "Email_OK";
			}else{
				reason += "Email_KO";
			}
			reason += "/";
			if (verifyContrasenia()){
				reason += "Pwd1_OK";
			}else{
				reason += "Pwd1_KO";
			}
			reason += "/";

			MoneyUtils.getInstance().pushEventClientResponse(getScreenName(), "Follow", reason);
		} 
	}
	
	protected void clearChecks() {
		myImageViewContrasenia.setVisibility(View.INVISIBLE);
		myImageViewEmail.setVisibility(View.INVISIBLE);
		myImageViewNombre.setVisibility(View.INVISIBLE);
		myImageViewTelefono.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * && stops at the first failing check, so the icons of later fields are not refreshed;
	 * verifyAll exists to update all of them.
	 */
	protected boolean verify(){
		return verifyName() && verifyTelefono() && verifyEmail() && verifyContrasenia() && verifyRespuesta();
	}
	
	protected void verifyAll(){
		verifyName();
		verifyRespuesta();
		verifyTelefono();
		verifyEmail();
		verifyContrasenia();
	}
	
	protected boolean verifyName(){
		boolean retorno = false;
		
		// The name must be non-blank and pass MoneyUtils' letters-and-spaces check.
		if (myEditTextNombre.getText().toString().trim().length() > 0 && MoneyUtils.verifyLettersAnSpaces(myEditTextNombre.getText().toString())){
			myImageViewNombre.setVisibility(View.VISIBLE);
			retorno = true;
		}else{
			myImageViewNombre.setVisibility(View.INVISIBLE);
		}
		
		return retorno;
	}
	
	public void actualizarMostrarOculto() {
		// Only the exact hidden-password input type switches to visible; any other type switches
		// back to hidden.
		if (myEditTextContrasenia.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			mostrarPasswordVisible();
		} else {
			mostrarPasswordNoVisible();
		}
	}

	public void mostrarPasswordVisible() {
		myEditTextContrasenia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		myTextViewMostrar.setText(R.string.password_ocultar);
	}

	public void mostrarPasswordNoVisible() {
		myEditTextContrasenia.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		myTextViewMostrar.setText(R.string.password_mostrar);
	}
	
	protected boolean verifyRespuesta(){
		boolean retorno = false;
		
		// Any non-blank answer is accepted.
		if (myEditTextRespuesta.getText().toString().trim().length() > 0){
			myImageViewRespuesta.setVisibility(View.VISIBLE);
			retorno = true;
		}else{
			myImageViewRespuesta.setVisibility(View.INVISIBLE);
		}
		
		return retorno;
	}
	
	protected boolean verifyTelefono(){
		boolean retorno = false;
		
		// The phone must be nine characters after trimming, match Patterns.PHONE on the untrimmed
		// text, and start with 6 or 7. For example, "612345678" passes and "512345678" fails.
		if (myEditTextTelefono.getText().toString().trim().length() == 9 && Patterns.PHONE.matcher(myEditTextTelefono.getText().toString()).matches() && (myEditTextTelefono.getText().toString().trim().startsWith("6") || myEditTextTelefono.getText().toString().trim().startsWith("7"))){
			myImageViewTelefono.setVisibility(View.VISIBLE);
			retorno = true;
		}else{
			myImageViewTelefono.setVisibility(View.INVISIBLE);
		}
		
		return retorno; 
	}

	
	protected boolean verifyEmail(){
		boolean retorno = false;
		
		// Patterns.EMAIL_ADDRESS is matched against the untrimmed text, so surrounding spaces make
		// it fail.
		if (myEditTextEmail.getText().toString().trim().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(myEditTextEmail.getText().toString()).matches()){
			myImageViewEmail.setVisibility(View.VISIBLE);
			retorno = true;
		}else{
			myImageViewEmail.setVisibility(View.INVISIBLE);
		}
		
		return retorno;
	}
	
	protected boolean verifyContrasenia(){
		boolean retorno = false;
		
		// Checks the trimmed password, while onEnviar checks the untrimmed one, so spaces around a
		// password can pass here but fail there.
		if (myEditTextContrasenia.getText().toString().trim().length() > 0 && MoneyUtils.verifyPCIPassword(myEditTextContrasenia.getText().toString().trim())){
			myImageViewContrasenia.setVisibility(View.VISIBLE);
			retorno = true;
		}else{
			myImageViewContrasenia.setVisibility(View.INVISIBLE);
		}
		
		return retorno;
	}

	/***************************************
	 * implementation IFBListener
	 ***************************************/
	@Override
	public void onFBUserInfo() {
		// The callback is only turned into a message, so the form is filled inside myHandler.
		myHandler.sendEmptyMessage(WHAT_FACEBOOK_INFO_LOADED);
	}

	@Override
	public void onBackPressed() {
		// OK logs the same per-field reason format as onEnviar, sets RESULT_CANCELED and finishes;
		// the neutral button just closes the dialog.
		new AlertDialog.Builder(getActivity())
	    .setTitle(R.string.app_name)
	    .setMessage(R.string.activity_registro_mejorado_cancelar)
	    .setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {
	        	String reason = "";
				if (verifyName()){
					reason += "Name_OK";
				}else{
					reason += "Name_KO";
				}
				reason += "/";
				
				if (verifyTelefono()){
					reason += "Phone_OK";
				}else{
					reason += "Phone_KO";
				}
				reason += "/";
				
				if (verifyEmail()){
					reason += "Email_OK";
				}else{
					reason += "Email_KO";
				}
				reason += "/";
				
				if (verifyContrasenia()){
					reason += "Pwd1_OK";
				}else{
					reason += "Pwd1_KO";
				}
				reason += "/";
				
				MoneyUtils.getInstance().pushEventCancelForm(getScreenName(), reason);
				MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "Cancel");
				
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
	        }
	     })
	    .setNeutralButton(R.string.cancelar,  new DialogInterface.OnClickListener() {
	        @Override
			public void onClick(DialogInterface dialog, int which) {
	        }
	     })
	     .show();
	}

	@Override
	public void onFBUserCancelledLogin(Exception exception) {
		// Both error callbacks wrap the exception in a message so the handler can append its text
		// to the error popup.
		Message message = new Message();
		message.what = WHAT_FACEBOOK_ERROR;
		message.obj = exception;
		myHandler.sendMessage(message);
	}

	@Override
	public void onFBFacebookException(Exception exception) {
		Message message = new Message();
		message.what = WHAT_FACEBOOK_ERROR;
		message.obj = exception;
		myHandler.sendMessage(message);
	}

	/**
	 * The registration form uses no photo or list downloads, so these callbacks do nothing.
	 */
	@Override
	public void onFBOnePhotoDownloaded() {
		
	}

	@Override
	public void onFBListDownloaded() {
		
	}

	@Override
	public void onFBPhotosDownloaded() {
		
	}
}
