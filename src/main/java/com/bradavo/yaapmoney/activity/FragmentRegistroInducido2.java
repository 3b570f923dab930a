/*
 * Runs a step-by-step coach walkthrough that leads a new user through sending a first transfer.
 * onCreateView inflates the layout, lays a dark translucent AbsoluteLayout over it and injects the
 * view fields. The overlay's onDraw clears a circle over the control that matters in the current
 * WALKTHROUGHT_STEP and draws a hint image beside it, and taps on the overlay advance myStep. Some
 * steps open other activities (registration, contact picker, message picker) and continue in
 * onActivityResult. The last step adds a slider whose click sends the transfer through the comm
 * manager, and myHandler turns the reply into a move to ActivityTarjeta. Operation data
 * (recipients, quantity, message) is kept in the MoneyUtils singleton.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.utils.BackgroundHelper;
import com.bradavo.yaapmoney.widgets.SeekButton;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

/**
 * Create it through newInstance or the public no-argument constructor; the framework needs the
 * latter to recreate the fragment.
 */
public class FragmentRegistroInducido2 extends Fragment {

	/**
	 * Injected by ButterKnife.inject in onCreateView; these fields are null until then, so
	 * anything that touches them must run after onCreateView.
	 */
	@InjectView(R.id.buttonEnviar2) ImageButton					myButtonEnviar2;
	@InjectView(R.id.textViewName) protected TextView			myTextViewName;
	@InjectView(R.id.buttonDestino) ImageViewRounded			myImageViewDestino;
	@InjectView(R.id.buttonSolicitar2) ImageButton				myButtonSolicitar2;
	@InjectView(R.id.imageViewFlecha) ImageView					myImageViewFlecha;
	@InjectView(R.id.textViewInitials) protected TextView		myTextViewInitials;
	@InjectView(R.id.buttonEnviar) View							myButtonEnviar;
	@InjectView(R.id.textViewNumber) protected TextView			myTextViewNumber;
	@InjectView(R.id.buttonMoney4relleno) RadioButton			myButtonMoney4Relleno;
	@InjectView(R.id.buttonMoney2) RadioButton					myButtonMoney2;
	@InjectView(R.id.buttonMoney1) RadioButton					myButtonMoney1;
	@InjectView(R.id.buttonMoney4) ImageButton					myButtonMoney4;
	@InjectView(R.id.buttonMoney3) RadioButton					myButtonMoney3;
	@InjectView(R.id.buttonOk) SeekButton 						myButtonOk;
	/**
	 * Replacement slider inflated from R.layout.home on the first ENVIAR draw and added to the
	 * overlay; the null check in onDraw keeps that to a single creation.
	 */
	SeekButton 													myButtonOkNew;
	@InjectView(R.id.imageViewOrigen) ImageViewRounded			myImageViewOrigin;
	@InjectView(R.id.buttonSolicitar) View						myButtonSolicitar;
	@InjectView(R.id.defaultDestino) View						defaultDestino;
	@InjectView(R.id.containerDestino) FrameLayout				destinoLayout;
	@InjectView(R.id.buttonLayout) View							buttonLayout;
	@InjectView(R.id.shimmerText) ShimmerTextView				shimmerText;
	@InjectView(R.id.editTextMensaje) EditText					myEditTextMensaje;
	@InjectView(R.id.textViewVersion) protected TextView		myTextViewVersion;
										protected String		myVersionName;
										/**
										 * Centre and radius, in pixels, of the circle last cleared
										 * in the overlay; each onDraw step and the global layout
										 * listener overwrite them.
										 */
										float					myX = 0;
										float					myY = 0;
										float					myRadio = 0;
	/**
	 * Filled with buttonMoney1..3 in onActivityCreated; modeAskOperation and resetMoneyButtons
	 * loop over it and would hit null entries if called before then.
	 */
	RadioButton[]												myListButtonMoney = new RadioButton[3];
										/**
										 * Message field inflated at the CANTIDAD tap and placed on
										 * the overlay; messageEnd copies its text to
										 * myEditTextMensaje and removes it.
										 */
										EditText				myEditTextNew;
										/**
										 * Recipient data filled by the slider's click listener
										 * just before sendMoneyInducido. Only the branch that
										 * matches the recipient writes contactCode, or phoneNumber
										 * and areaCode; the other fields keep their previous
										 * values, which start as null.
										 */
										String 					contactDetail;
										String 					contactType = null;
										String 					contactCode = null;
										String 					areaCode = null;
										String 					phoneNumber = null;
										/**
										 * Set when the message picker is started, so focus changes
										 * and overlay taps open it at most once per fragment
										 * instance; the shown code never clears it.
										 */
										boolean 				isMensajeLaunched = false;
	protected String 											myContactTypeForNoYaapuser = null;
	protected String 											myContactDetailForNoYaapuser = null;
	protected String 											myContactCodeForNoYaapuser = null;
	protected String 											myAreaCodeForNoYaapuser = null;
	protected String 											myPhoneNumberForNoYaapuser = null;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int	 								RESULT_REGISTRO = 0; 
	private static final int 									RESULT_PICK_CONTACT = 1;
	private static final int 									RESULT_MESSAGE = 2;
	/**
	 * Sent as arg1 with requests to the comm manager; myHandler reads msg.arg1 to tell which
	 * request a reply answers. They are a separate channel from the request codes above, so
	 * sharing the value 0 with RESULT_REGISTRO does not clash.
	 */
	private static final int 									WHAT_SECURITY_QUESTIONS = 0;
	private static final int 									PETICION_SEND_MONEY_INDUCIDO = 1;

	/**
	 * The overlay built in onCreateView; invalidate it after changing myStep so onDraw paints the
	 * new step.
	 */
	private AbsoluteLayout 										myAbsoluteLaout;
	private 													Shimmer shimmer; 
	Response													myResponse = null;
	/**
	 * Moves forward only: a tap takes QUIERO_ENVIAR to QUIEN_ERES, a registration OK gives
	 * A_QUIEN, a picked contact gives CANTIDAD, a tap gives MENSAJE and messageEnd gives ENVIAR.
	 */
	private WALKTHROUGHT_STEP 									myStep = WALKTHROUGHT_STEP.QUIERO_ENVIAR;
	boolean														myEditTextMessageAddedToPartent = false;
	/**
	 * Scratch rectangles, shifted into overlay coordinates while drawing. myRectButtonOK is
	 * captured at QUIEN_ERES and places the replacement slider at ENVIAR.
	 */
	protected Rect												myRectMessage = new Rect();
	protected Rect												myRectButtonOK = new Rect();
	protected int												myYPosMensaje = 0;
	protected String											myLastOpenScreenName;

	/**
	 * Creates the fragment with an empty argument bundle; the shown code reads no arguments back.
	 */
	public static FragmentRegistroInducido2 newInstance() {
		FragmentRegistroInducido2 fragment = new FragmentRegistroInducido2();
		fragment.setArguments(getCallingArguments());
		return fragment;
	}

	private static Bundle getCallingArguments() {
		return new Bundle();
	}

	/**
	 * Receives comm manager replies. Every message first goes to processGenericHandlerMessage. A
	 * reply counts as success when what is 1000, or when it is 1001 and either isValidResponse or
	 * isFakeOtp holds. Any other 1001 is an error for that request, and every other what value
	 * only shows an error.
	 */
	protected Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, getActivity());
			if (msg.what == 1000 ||
				(msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)) ||
				(msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isFakeOtp())
				) {
				// Reply to the security-question request: opens the registration activity with
				// that Response, and its result returns as RESULT_REGISTRO.
				if (msg.arg1 == WHAT_SECURITY_QUESTIONS) {
					startActivityForResult(FragmentActivityRegistroMejorado1.getCallingIntent(getActivity(), (Response) msg.obj, true, false), RESULT_REGISTRO);
				} else if (msg.arg1 == PETICION_SEND_MONEY_INDUCIDO) {
					// Successful send: stores the user info from the reply, logs the event and
					// leaves for ActivityTarjeta.
					MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
					MoneyUtils.getInstance().pushEventServerResponse("Send", "SlideToSend", true, msg);					
					gotoTarjeta();
				}
			} else if (msg.what == 1001) {
				MoneyUtils.getInstance().showErrorComm(msg, getActivity());
				// A failed send still leaves for ActivityTarjeta, after showing the error and
				// setting setEuroToFriendSent(true). A failed security-question request only shows
				// the error and stays on this step.
				if (msg.arg1 == PETICION_SEND_MONEY_INDUCIDO) {
					MoneyUtils.getInstance().pushEventServerResponse("Send", "SlideToSend", true, msg);
					MoneyUtils.getInstance().setEuroToFriendSent(true);
					gotoTarjeta();
				}
			} else {
				MoneyUtils.getInstance().showErrorComm(msg, getActivity());
			}
		}
	};

	/**
	 * Starts ActivityTarjeta tagged with source REGISTRO_INDUCIDO, then reports RESULT_OK to the
	 * host's caller and finishes the host, so back does not return to the walkthrough.
	 */
	protected void gotoTarjeta() {
		Intent i = new Intent(getActivity(), ActivityTarjeta.class);
		i.putExtra("EXTRA_SOURCE", ActivityTarjeta.SOURCE.REGISTRO_INDUCIDO.name());
		startActivity(i);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();		
	}
	
	/**
	 * Walkthrough steps in the order the user meets them; onDraw and the overlay click listener
	 * branch on them.
	 */
	private enum WALKTHROUGHT_STEP { 
		QUIERO_ENVIAR,
		QUIEN_ERES,
		A_QUIEN,
		CANTIDAD,
		MENSAJE,
		ENVIAR}
	
	public FragmentRegistroInducido2() {
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		float density = getResources().getDisplayMetrics().density;
		int ring = Math.round(3 * density);
		myImageViewOrigin.setRing(ring);
		myImageViewDestino.setRing(ring);
		myListButtonMoney[0] = myButtonMoney1;
		myListButtonMoney[1] = myButtonMoney2;
		myListButtonMoney[2] = myButtonMoney3;			
		myTextViewVersion.setText(MoneyUtils.getInstance().getVersionName());
		myTextViewInitials.setText("TU");
		
		myImageViewOrigin.setVisibility(View.GONE);
		myTextViewInitials.setVisibility(View.VISIBLE);
		modeAskOperation();
		myEditTextMensaje.setVisibility(View.INVISIBLE);		
	}

	/**
	 * Puts the screen into the state where only the send and request buttons take input. The
	 * recipient area, amounts, message and slider are disabled, the arrow and recipient labels are
	 * hidden, the message is cleared and the amount buttons are unselected.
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
	 * Only clears the selected state; the enabled state is left as it is.
	 */
	protected void resetMoneyButtons() {
		for (int i = 0; i < myListButtonMoney.length; i++) {
			myListButtonMoney[i].setSelected(false); 			
		}
	}


	/**
	 * Depth first: leaf views get the flag directly, and every group, the root included, gets it
	 * after its children. An empty group only sets itself.
	 */
	private void setRecursiveEnabled(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ViewGroup) {
				setRecursiveEnabled((ViewGroup) view, enabled);
			} else {
				view.setEnabled(enabled);
			}
		}
		viewGroup.setEnabled(enabled);
	}


	/**
	 * Starts a fresh ENVIO operation in the shared MoneyUtils state (no recipients, quantity 0,
	 * empty message) before switching the UI, so nothing from an earlier operation carries over.
	 */
	protected void onEnviar() {
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.ENVIO);
		MoneyUtils.getInstance().getListPersonsOperation().clear();
		MoneyUtils.getInstance().setCurrentQuantity(0);
		MoneyUtils.getInstance().setMessageOperation("");
		onSelectAction(true);
	}

	/**
	 * Swaps the two large action buttons for their small versions and styles them for the chosen
	 * direction. For a send, the chosen button shows ic_home_send and the other a close icon, the
	 * arrow points at 0°, the hint is padded on the left by seek_width, the slider goes right and
	 * the shimmer runs left to right. A request mirrors each of these: 180°, right padding, slider
	 * left and a right-to-left shimmer.
	 */
	private void onSelectAction(boolean enviar) {
		myButtonEnviar.setVisibility(View.GONE);
		myButtonSolicitar.setVisibility(View.GONE);
		myButtonEnviar2.setVisibility(View.VISIBLE);
		myButtonSolicitar2.setVisibility(View.VISIBLE);

		int paddingReference = getResources().getDimensionPixelSize(R.dimen.seek_width);

		int paddingLeft;
		int paddingRight;
		int image;
		ImageButton first;
		ImageButton second;

		int angle;
		int text;
		if (enviar) {
			image = R.drawable.ic_home_send;
			paddingLeft = paddingReference;
			paddingRight = 0;
			first = myButtonEnviar2;
			second = myButtonSolicitar2;
			angle = 0;
			text = R.string.fragment_home_desliza_enviar;
		} else {
			image = R.drawable.ic_home_claim;
			paddingLeft = 0;
			paddingRight = paddingReference;
			first = myButtonSolicitar2;
			second = myButtonEnviar2;
			angle = 180;
			text = R.string.fragment_home_desliza;
		}

		// Removing the listener makes a second tap on the chosen button do nothing.
		first.setOnClickListener(null);
		changeBackgroundAndImage(first, R.drawable.bg_main_me, image);
		changeBackgroundAndImage(second, R.drawable.bg_home_close, R.drawable.ic_home_close);

		myImageViewFlecha.setRotation(angle);
		myImageViewFlecha.setVisibility(View.VISIBLE);

		shimmerText.setText(text);
		shimmerText.setPadding(paddingLeft, 0, paddingRight, 0);
		buttonLayout.setVisibility(View.VISIBLE);
		
		myButtonOk.setToRight(enviar);
		// shimmer is created in onCreateView, so this must run after it. The animation is
		// cancelled before its direction changes and restarted afterwards on the same text.
		shimmer.cancel();
		shimmer.setDirection(enviar?Shimmer.ANIMATION_DIRECTION_LTR:Shimmer.ANIMATION_DIRECTION_RTL);
		shimmer.start(shimmerText);

		modeOperating(true);
	}

	

	/**
	 * Enables or disables every input of the operating state together, and gives all amount
	 * buttons the same selected flag.
	 */
	protected void modeOperating(boolean active) {
		setRecursiveEnabled(destinoLayout, active);
		myButtonMoney1.setEnabled(active);
		myButtonMoney2.setEnabled(active);
		myButtonMoney3.setEnabled(active);
		myButtonMoney4.setEnabled(active);
		myButtonMoney4Relleno.setEnabled(active);
		myButtonMoney1.setSelected(active);
		myButtonMoney2.setSelected(active);
		myButtonMoney3.setSelected(active);
		myButtonMoney4.setSelected(active);
		myButtonMoney4Relleno.setSelected(active);
		myEditTextMensaje.setEnabled(active);
		myButtonOk.setEnabled(active);
	}

	private void changeBackgroundAndImage(ImageButton view, int background, int image) {
		view.setBackgroundResource(background);
		view.setImageResource(image);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_REGISTRO) {
			if (resultCode == Activity.RESULT_OK) {
				myStep = WALKTHROUGHT_STEP.A_QUIEN;
				myAbsoluteLaout.invalidate();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				getActivity().overridePendingTransition(R.anim.previn, R.anim.prevout);
				getActivity().setResult(resultCode);
				((FragmentActivityRegistroInducido2)getActivity()).goLogin();
				getActivity().finish();
			}
			else if (resultCode == Activity.RESULT_FIRST_USER) {
				getActivity().finish();
			}
		} else if (requestCode == RESULT_PICK_CONTACT) {
			// The screen event is pushed whatever the picker returns. Only OK makes the chosen
			// contact the single recipient and advances to CANTIDAD; any other result leaves
			// myStep at A_QUIEN, so the next tap opens the picker again.
			myLastOpenScreenName = "Registration-Induced-CoachQuantity";
			MoneyUtils.getInstance().pushEventOpenScreen(myLastOpenScreenName);
			if (resultCode == Activity.RESULT_OK) {
				Person p = MoneyUtils.getInstance().getContactSelected();
				MoneyUtils.getInstance().getListPersonsOperation().clear();
				MoneyUtils.getInstance().getListPersonsOperation().add(p);
				showTargetUserPhoto();
				myStep = WALKTHROUGHT_STEP.CANTIDAD;
				myAbsoluteLaout.invalidate();
			}
		}
		else if (requestCode == RESULT_MESSAGE) {
			// Returned text replaces myEditTextNew's text; without it the typed text stays. The
			// keyboard is hidden only when something has focus, since getCurrentFocus can be null.
			// messageEnd then advances to ENVIAR whatever the result code was.
			if (data != null && data.hasExtra("RET_MENSAJE")) {
				String mensaje = data.getStringExtra("RET_MENSAJE");
				myEditTextNew.setText(mensaje);
			}
			if (getActivity().getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);				
			}
			myEditTextNew.clearFocus();
			messageEnd();					
			myAbsoluteLaout.invalidate();
		}
	}

	/**
	 * cont picks the recipient view: 0 shows the photo in myImageViewDestino, 1 shows initials in
	 * myTextViewName, 2 shows the count in myTextViewNumber. For example, three recipients give
	 * cont 2 and the text "3". An AGENDA contact with no photo gets its initials and cont 1. A
	 * single person matching no branch, or a null one, keeps cont 1, and myTextViewName shows
	 * whatever text it already had. An empty list changes nothing.
	 */
	private void showTargetUserPhoto() {
		int cont = 1;
		if (!MoneyUtils.getInstance().getListPersonsOperation().isEmpty()) {
			if (MoneyUtils.getInstance().getListPersonsOperation().size() == 1) {
				myTextViewNumber.setVisibility(View.INVISIBLE);
				myTextViewName.setVisibility(View.INVISIBLE);
				Person p = MoneyUtils.getInstance().getListPersonsOperation().get(0);
				if (p != null) {
					// A downloaded big photo takes priority over every per-type rule below.
					if (p.isYaapBigPhotoDownloaded()) {
						myImageViewDestino.setImageDrawable(p.getImageYaapUploadedBig());
						cont = 0;
					} else if (p.getType() == Person.TYPE.FACEBOOK) {
						if (p.isYaapBigPhotoDownloaded()) {
							myImageViewDestino.setImageDrawable(p.getImageYaapUploadedBig());
						} else if (p.isBigPhotoDownloaded()) {
							myImageViewDestino.setImageDrawable(p.getImageBig());
						} else {
							// cont is set to 0 whether or not a picture is in place yet, so the
							// image view is shown and the download call is handed that view.
							p.downloadFBBigImage(myImageViewDestino);
						}
						cont = 0;
					} else if (p.getType() == Person.TYPE.AGENDA) {
						if (p.isYaapBigPhotoDownloaded()) {
							myImageViewDestino.setImageDrawable(p.getImageYaapUploadedBig());
							cont = 0;
						} else if (p.getImageBig() != null) {
							myImageViewDestino.setImageDrawable(p.getImageBig());
							cont = 0;
						} else {
							myTextViewName.setText(MoneyUtils.getInitials(p));
							cont = 1;
						}
					} else if (p.getType() == Person.TYPE.TWITTER) {
						if (p.isYaapBigPhotoDownloaded()) {
							myImageViewDestino.setImageDrawable(p.getImageYaapUploadedBig());
						} else {
							p.downloadTWBigImage(myImageViewDestino);
						}
						cont = 0;
					} else if (p.getExtension().equals(Person.EXTENSION.FOUNDATION)) {
						if (p.getImageBig() != null) {
							myImageViewDestino.setImageDrawable(p.getImageBig());
							cont = 0;
						} else {
							myTextViewName.setText(MoneyUtils.getInitials(p));
							cont = 1;
						}					
					} 
				}
			} else if (MoneyUtils.getInstance().getListPersonsOperation().size() > 1) {
				myTextViewNumber.setText("" + MoneyUtils.getInstance().getListPersonsOperation().size());
				cont = 2;
			}
			if (cont == 0) {
				myImageViewDestino.setVisibility(View.VISIBLE);
				myTextViewNumber.setVisibility(View.GONE);
				myTextViewName.setVisibility(View.GONE);
			} else if (cont == 1) {
				myImageViewDestino.setVisibility(View.GONE);
				myTextViewName.setVisibility(View.VISIBLE);
				myTextViewNumber.setVisibility(View.GONE);
			} else if (cont == 2) {
				myImageViewDestino.setVisibility(View.GONE);
				myTextViewName.setVisibility(View.GONE);
				myTextViewNumber.setVisibility(View.VISIBLE);
			} else {
				throw new RuntimeException("wtf?");
			}
			// Whenever the list has anyone, the placeholder is hidden and the recipient area is
			// marked selected.
			defaultDestino.setVisibility(View.GONE);
			destinoLayout.setSelected(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The root is cast to ViewGroup so the overlay can be added as its last child, which draws it
	 * over the inflated content. ButterKnife.inject runs after the overlay and its listeners are
	 * set up; the listeners read fields only when drawing or tapping, while the shimmer and
	 * background setup below need them at once.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_registro_inducido_2, container, false);
		// Semi-transparent coach overlay drawn over the fragment for each walkthrough step
		AbsoluteLayout overlay = new AbsoluteLayout(getActivity()) {
			Bitmap bm;
			// eraser paints with PorterDuff CLEAR, so the circle drawn with it clears the
			// overlay's pixels in that area instead of adding colour.
			Paint eraser = null;
			Canvas cv = null;
			// Each step takes a target view's global visible rect and moves it into overlay
			// coordinates. It then clears a circle centred on the target with half its width as
			// radius, and draws a hint image beside it. Hint images are 200 dp wide, or 300 dp for
			// MENSAJE and ENVIAR, with height scaled to keep the image's proportions.
			@Override protected void onDraw(Canvas canvas) {
				if (myStep.equals(WALKTHROUGHT_STEP.QUIERO_ENVIAR)) {
					Rect finalBounds = new Rect();
					Point globalOffset = new Point();
					this.getGlobalVisibleRect(finalBounds, globalOffset);
					if (eraser == null) {
						eraser = new Paint();
						eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						eraser.setAntiAlias(true);
						bm = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
						cv = new Canvas( bm );	                
					}
					Rect c = new Rect();
					myEditTextMensaje.getGlobalVisibleRect(c);			        		
					bm.eraseColor(0);

					c = new Rect();
					myButtonEnviar.getGlobalVisibleRect(c);
					// getGlobalVisibleRect gives window coordinates; subtracting globalOffset.y,
					// the overlay's own top, converts y to overlay coordinates. x is left
					// unchanged, which matches only while the overlay's left edge sits at window x
					// 0.
					c.offset(0, - globalOffset.y);

					// Worked example: a shifted rect of left 100, right 260, top 400, bottom 560
					// gives centre (180, 480) and radius 80. The hint below then spans x from 180
					// to 180 plus its width, starting at y 400 + 160 = 560, just under the button.
					myX = c.right - (c.right-c.left)/2;
					myY = c.bottom - (c.bottom-c.top)/2;
					myRadio = (c.right-c.left)/2;

					float ht = dpToPx(22);
					float ht_px = 0;
					float inc_radio = 0;
					canvas.drawCircle(myX, myY - ht_px, myRadio + inc_radio, eraser);

					Bitmap quieroEnviar = BitmapFactory.decodeResource(getResources(), R.drawable.quiero_enviar);
					BitmapFactory.Options opt = MoneyUtils.getResourceDimensions(getResources(), R.drawable.quiero_enviar);
					int width = MoneyUtils.dpToPx(200);
					// Integer arithmetic keeps the aspect ratio. A 400×100 source drawn 400 px
					// wide (200 dp at density 2) gets height 100×400/400 = 100, and the division
					// truncates any fraction.
					int height = (opt.outHeight * width) / opt.outWidth;
					c.left = (int) (c.left + myRadio);
					c.right = c.left + width;
					c.top = (int) (c.top + 2 * myRadio);
					c.bottom = c.top + height;
					canvas.drawBitmap(quieroEnviar, null, c, null);
				} else if (myStep.equals(WALKTHROUGHT_STEP.QUIEN_ERES)) {
					Rect finalBounds = new Rect();
					Point globalOffset = new Point();
					this.getGlobalVisibleRect(finalBounds, globalOffset);
					if (eraser == null) {
						eraser = new Paint();
						eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						eraser.setAntiAlias(true);
						bm = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
						cv = new Canvas( bm );	                
					}
					bm.eraseColor(0);
					// Captures the original slider's place in overlay coordinates; the ENVIAR step
					// sets its replacement at this rectangle.
					myButtonOk.getGlobalVisibleRect(myRectButtonOK);
					myRectButtonOK.offset(0, - globalOffset.y);

					Rect c = new Rect();
					myTextViewInitials.getGlobalVisibleRect(c);
					c.offset(0, - globalOffset.y);

					myX = c.right - (c.right-c.left)/2;
					myY = c.bottom - (c.bottom-c.top)/2;
					myRadio = (c.right-c.left)/2;

					float ht = dpToPx(22);
					float ht_px = 0;
					float inc_radio = 0;
					canvas.drawCircle(myX, myY - ht_px, myRadio + inc_radio, eraser);

					Bitmap quienEres = BitmapFactory.decodeResource(getResources(), R.drawable.quien_eres);
					BitmapFactory.Options opt = MoneyUtils.getResourceDimensions(getResources(), R.drawable.quien_eres);
					int width = MoneyUtils.dpToPx(200);
					int height = (opt.outHeight * width) / opt.outWidth;
					c.left = (int) (c.left + myRadio);
					c.right = c.left + width;
					c.top = (int) (c.top + 2 * myRadio);
					c.bottom = c.top + height;
					canvas.drawBitmap(quienEres, null, c, null);
				} else if (myStep.equals(WALKTHROUGHT_STEP.A_QUIEN)) {
					Rect finalBounds = new Rect();
					Point globalOffset = new Point();
					this.getGlobalVisibleRect(finalBounds, globalOffset);
					if (eraser == null) {
						eraser = new Paint();
						eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						eraser.setAntiAlias(true);
						bm = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
						cv = new Canvas( bm );	                
					}
					bm.eraseColor(0);
					Rect c = new Rect();
					myTextViewName.getGlobalVisibleRect(c);
					c.offset(0, - globalOffset.y);

					myX = c.right - (c.right-c.left)/2;
					myY = c.bottom - (c.bottom-c.top)/2;
					myRadio = (c.right-c.left)/2;

					float ht = dpToPx(22);
					float ht_px = 0;
					float inc_radio = 0;
					canvas.drawCircle(myX, myY - ht_px, myRadio + inc_radio, eraser);

					Bitmap aQuien = BitmapFactory.decodeResource(getResources(), R.drawable.a_quien);
					BitmapFactory.Options opt = MoneyUtils.getResourceDimensions(getResources(), R.drawable.a_quien);
					int width = MoneyUtils.dpToPx(200);
					int height = (opt.outHeight * width) / opt.outWidth;
					// Unlike the other steps, the hint's right edge stays at the target's right
					// edge and the image extends leftward by its width.
					c.left = c.right - width;
					c.top = (int) (c.top + 2 * myRadio);
					c.bottom = c.top + height;
					canvas.drawBitmap(aQuien, null, c, null);
				} else if (myStep.equals(WALKTHROUGHT_STEP.CANTIDAD)) {
					Rect finalBounds = new Rect();
					Point globalOffset = new Point();
					this.getGlobalVisibleRect(finalBounds, globalOffset);
					if (eraser == null) {
						eraser = new Paint();
						eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						eraser.setAntiAlias(true);
						bm = Bitmap.createBitmap( getWidth(), getHeight(), Bitmap.Config.ARGB_8888 );
						cv = new Canvas( bm );	                
					}
					bm.eraseColor(0);

					Rect c = new Rect();
					myButtonMoney1.getGlobalVisibleRect(c);
					c.offset(0, - globalOffset.y);

					myX = c.right - (c.right-c.left)/2;
					myY = c.bottom - (c.bottom-c.top)/2;
					myRadio = (c.right-c.left)/2;

					float ht = dpToPx(22);
					float ht_px = 0;
					float inc_radio = 0;
					canvas.drawCircle(myX, myY - ht_px, myRadio + inc_radio, eraser);

					Bitmap vasAEnviar = BitmapFactory.decodeResource(getResources(), R.drawable.vas_a_enviar);
					BitmapFactory.Options opt = MoneyUtils.getResourceDimensions(getResources(), R.drawable.vas_a_enviar);
					int width = MoneyUtils.dpToPx(200);
					int height = (opt.outHeight * width) / opt.outWidth;
					c.left = (int) (c.left + myRadio);
					c.right = c.left + width;
					c.top = (int) (c.top + 2 * myRadio);
					c.bottom = c.top + height;
					canvas.drawBitmap(vasAEnviar, null, c, null);
				} else if (myStep.equals(WALKTHROUGHT_STEP.MENSAJE)) {
					Rect finalBounds = new Rect();
					Point globalOffset = new Point();
					this.getGlobalVisibleRect(finalBounds, globalOffset);
					Bitmap escribeUnMensaje = BitmapFactory.decodeResource(getResources(), R.drawable.escribe_un_mensaje);

					myEditTextMensaje.getGlobalVisibleRect(myRectMessage);		        		
					Rect c = new Rect();
					// c is the same object as myRectMessage, so the changes below alter
					// myRectMessage too. With no circle at this step, the hint's top is set to the
					// field's bottom, so the image starts just under it.
					c = myRectMessage;
					c.offset(0, - globalOffset.y);

					BitmapFactory.Options opt = MoneyUtils.getResourceDimensions(getResources(), R.drawable.escribe_un_mensaje);
					int width = MoneyUtils.dpToPx(300);
					int height = (opt.outHeight * width) / opt.outWidth;
					c.top = c.top + c.height();
					c.bottom = c.top + height;
					c.right = c.left + width;
					canvas.drawBitmap(escribeUnMensaje, null, c, null);	        
				} else if (myStep.equals(WALKTHROUGHT_STEP.ENVIAR)) {
					// From here on myRectMessage refers to the same Rect as myRectButtonOK, so the
					// getGlobalVisibleRect into myRectMessage below also overwrites
					// myRectButtonOK. The first ENVIAR draw hides the original slider and inflates
					// a new one. It removes it from its inflated parent, since a view that already
					// has a parent cannot be added elsewhere, and sets it on the overlay at the
					// saved rectangle.
					myRectMessage = myRectButtonOK;
					if (myButtonOkNew == null) {	        		
						myButtonOk.setVisibility(View.INVISIBLE);
						LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.home, null);
						myButtonOkNew = (SeekButton) view.findViewById(R.id.buttonOk);
						FrameLayout parent = (FrameLayout) myButtonOkNew.getParent();
						parent.removeView(myButtonOkNew);
						float offsetUp = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								10,
								getResources().getDisplayMetrics()
								);
						AbsoluteLayout.LayoutParams abs = new AbsoluteLayout.LayoutParams(myRectMessage.width(), myRectMessage.height(), myRectMessage.left, myRectMessage.top);
						myButtonOkNew.setLayoutParams(abs);
						myAbsoluteLaout.addView(myButtonOkNew);

						myButtonOkNew.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								// Takes the first recipient in the shared list. Branch order sets
								// priority: a non-null getIdYaap wins over the social types, and
								// an AGENDA contact with an email wins over one with only a phone,
								// which sends its first number with a fixed area code. The reply
								// reaches myHandler tagged PETICION_SEND_MONEY_INDUCIDO.
								Person destinatario = MoneyUtils.getInstance().getListPersonsOperation().get(0);	        		 
								if (destinatario.getIdYaap() != null) {
									contactType = "YAAP";
									contactCode = destinatario.getIdYaap();
								} else if (destinatario.getType() == Person.TYPE.FACEBOOK) {
									contactType = "FACEBOOK";
									contactCode = destinatario.getIdSocialFB();

								} else if (destinatario.getType() == Person.TYPE.TWITTER) {
									contactType = "TWITTER";
									contactCode = destinatario.getIdSocialTW();

								} else if (destinatario.getType() == Person.TYPE.AGENDA && destinatario.getListEmail().size()>0) {
									contactType = "EMAIL";
									contactCode = destinatario.getEmail();
								} else if (destinatario.getType() == Person.TYPE.AGENDA && destinatario.getListPhoneNumber().size()>0) {
									contactType = "PHONE";
									phoneNumber = destinatario.getListPhoneNumber().get(0);
									areaCode = "+34";
								}
								contactDetail = destinatario.getName();
								// The message comes from myEditTextMensaje, which messageEnd
								// filled with the text of the overlay copy.
								MoneyUtils.getInstance().getCommMgr().sendMoneyInducido(contactType, contactCode, areaCode, phoneNumber, contactDetail, 
										MoneyUtils.getInstance().getCurrentQuantity(),
										myEditTextMensaje.getText().toString(), myHandler, PETICION_SEND_MONEY_INDUCIDO, 
										getActivity(), null);
							}
						});
					}
					Rect c = new Rect();
					Rect finalBounds = new Rect();
					Point globalOffset = new Point();
					this.getGlobalVisibleRect(finalBounds, globalOffset);
					Bitmap deslizaParaEnviar = BitmapFactory.decodeResource(getResources(), R.drawable.desliza_para_enviar_el_euro);

					myButtonOkNew.getGlobalVisibleRect(myRectMessage);
					c = new Rect();
					c = myRectMessage;
					c.offset(0, - globalOffset.y);

					BitmapFactory.Options opt = MoneyUtils.getResourceDimensions(getResources(), R.drawable.desliza_para_enviar_el_euro);
					int width = MoneyUtils.dpToPx(300);
					int height = (opt.outHeight * width) / opt.outWidth;
					// The hint sits above the slider: its bottom is set to the slider's top and it
					// grows upward by the scaled height.
					c.bottom = c.top;
					c.top = c.bottom - height;
					c.right = c.left + width;
					canvas.drawBitmap(deslizaParaEnviar, null, c, null);	        
				}
				// A view's children are drawn after its onDraw, so myEditTextNew and myButtonOkNew
				// appear above the hint images drawn here.
				super.onDraw(canvas);
				
			}
		};
		myAbsoluteLaout = overlay;
		// The black background at alpha 0.7 dims everything beneath. setAlpha applies to the
		// overlay's whole rendering, so views added to it later are drawn at the same alpha.
		overlay.setBackgroundColor(Color.BLACK);
		overlay.setAlpha(0.7f);
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linear);
		rootView.addView(overlay);
		// Setting a click listener makes the overlay clickable, so it takes the taps and the
		// controls beneath answer only through these branches; at ENVIAR a tap does nothing.
		// QUIERO_ENVIAR advances at once and starts the send operation. QUIEN_ERES and A_QUIEN
		// start other activities and wait for their results before the step changes.
		overlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myStep.equals(WALKTHROUGHT_STEP.QUIERO_ENVIAR)) {
					myLastOpenScreenName = "Registration-Induced-CoachRegister";
					MoneyUtils.getInstance().pushEventOpenScreen(myLastOpenScreenName);
					myStep = WALKTHROUGHT_STEP.QUIEN_ERES;
					myEditTextMensaje.setVisibility(View.VISIBLE);
					onEnviar();					
					v.invalidate();
				} else if (myStep.equals(WALKTHROUGHT_STEP.QUIEN_ERES)) {
					// Each tap at this step sends another request; myStep changes only when
					// registration returns OK.
					MoneyUtils.getInstance().getCommMgr().getSecurityQuestions(myHandler, WHAT_SECURITY_QUESTIONS, getActivity(), null);
				} else if (myStep.equals(WALKTHROUGHT_STEP.A_QUIEN)) {
					Intent i = new Intent(new Intent(getActivity(), ActivityLocalAgendaPicker.class));
					i.putExtra("EXTRA_DESCRIPCION", getString(R.string.activity_registro_mejorado_a_quien));
					startActivityForResult(i, RESULT_PICK_CONTACT);
				} else if (myStep.equals(WALKTHROUGHT_STEP.CANTIDAD)) {
					myLastOpenScreenName = "Registration-Induced-CoachMessage";
					MoneyUtils.getInstance().pushEventOpenScreen(myLastOpenScreenName);
					// The amount is fixed at 1 in the shared state, matching the label set on
					// buttonMoney1 in onViewCreated.
					MoneyUtils.getInstance().setCurrentQuantity(1);
					myStep = WALKTHROUGHT_STEP.MENSAJE;
					// The original field is hidden, and a copy inflated from R.layout.home is
					// detached from its parent and placed on the overlay. The copy takes the
					// original's size and sits 10 dp higher; for example, density 3 gives 30 px.
					myEditTextMensaje.setVisibility(View.INVISIBLE);
					myEditTextMensaje.setEnabled(true);

					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.home, null);
					myEditTextNew = (EditText) view.findViewById(R.id.editTextMensaje);
					myEditTextMensaje.getGlobalVisibleRect(myRectMessage);
					LinearLayout parent = (LinearLayout) myEditTextNew.getParent();
					parent.removeView(myEditTextNew);
					myEditTextNew.setVisibility(View.VISIBLE);
					float offsetUp = TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
											10,
											getResources().getDisplayMetrics()
							);
					AbsoluteLayout.LayoutParams abs = new AbsoluteLayout.LayoutParams(myRectMessage.width(), myRectMessage.height(), myRectMessage.left, (int) (myRectMessage.top - offsetUp));
					myEditTextNew.setLayoutParams(abs);
					myAbsoluteLaout.addView(myEditTextNew);

					myEditTextNew.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});

					myEditTextNew.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Focusing the copy opens the message picker the first time only; its
							// answer returns as RESULT_MESSAGE.
							if (hasFocus && !isMensajeLaunched) {
								isMensajeLaunched = true;
								Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
								i.putExtra("EXTRA_OPTIONAL", false);
								i.putExtra("EXTRA_SCREEN_NAME", "Registration-Induced-MessageSelection");
								startActivityForResult(i, RESULT_MESSAGE);
							} 
						}
					});

					myEditTextNew.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {							
							// Done or Go on the keyboard ends the message step without the picker;
							// returning false lets the default editor handling run as well.
							if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
								InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								myEditTextNew.clearFocus();
								messageEnd();
							}
							return false;
						}
					});
					// v is the overlay itself, so this redraws it with the MENSAJE hint.
					v.invalidate();
				} else if (myStep.equals(WALKTHROUGHT_STEP.MENSAJE) && !isMensajeLaunched) {
					isMensajeLaunched = true;
					Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
					i.putExtra("EXTRA_OPTIONAL", false);
					i.putExtra("EXTRA_SCREEN_NAME", "Registration-Induced-MessageSelection");
					startActivityForResult(i, RESULT_MESSAGE);
				}

			}
		});

		// Fills the view fields; the shimmer and background setup below use them, so they must
		// come after this line. The shimmer runs in 3000 ms cycles with no start delay until
		// cancelled in onDestroyView.
		ButterKnife.inject(this, rootView);	
        shimmer = new Shimmer();
        shimmer.setDuration(3000);  
        shimmer.setStartDelay(0);
        shimmer.start(shimmerText);		
        // The big selector goes to the two main buttons, the medium one to the recipient area and
        // the small one to every amount button.
        BackgroundHelper backgroundHelper = new BackgroundHelper(getResources());
        BackgroundHelper.setBackground(myButtonEnviar, backgroundHelper.getBigSelector());
        BackgroundHelper.setBackground(myButtonSolicitar, backgroundHelper.getBigSelector());
        BackgroundHelper.setBackground(destinoLayout, backgroundHelper.getMediumSelector());
        BackgroundHelper.setBackground(myButtonMoney1, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney2, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney3, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney4, backgroundHelper.getSmallSelector());
        BackgroundHelper.setBackground(myButtonMoney4Relleno, backgroundHelper.getSmallSelector());
        ViewTreeObserver vto = rootView.getViewTreeObserver(); 
		// Recomputes myX, myY and myRadio from the send button after every layout pass. The
		// listener is never removed, so it fires again on later layouts. Of the three rect queries
		// into c, getLocalVisibleRect runs last and alone decides the radius.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override
			public void onGlobalLayout() { 
				float localvisible_x = myButtonEnviar.getTranslationX();
				int[] array = new int[2];
				myButtonEnviar.getLocationInWindow(array);
				Rect c = new Rect();
				myButtonEnviar.getGlobalVisibleRect(c);

				myX = c.right - (c.right-c.left)/2;
				myY = c.bottom - (c.bottom-c.top)/2;
				myY -= 53;
				myButtonEnviar.getFocusedRect(c);
				myButtonEnviar.getHitRect(c);
				myButtonEnviar.getLocalVisibleRect(c);
				myRadio = (c.right-c.left)/2;
			} 

		});        
		return rootView;
	}

	/**
	 * Name of the last screen event pushed by a walkthrough transition; null until the first one,
	 * since the event pushed in onViewCreated is not stored here.
	 */
	public String getLastScreenOpenName() {
		return myLastOpenScreenName;
	}

	/**
	 * Reached both from the keyboard action and from the message picker's result. It copies the
	 * typed text back to the original field, shows that field, removes the copy from the overlay,
	 * advances to ENVIAR and redraws.
	 */
	private void messageEnd() {
		myLastOpenScreenName = "Registration-Induced-CoachSendMoney";
		MoneyUtils.getInstance().pushEventOpenScreen(myLastOpenScreenName);
		myEditTextMensaje.setText(myEditTextNew.getText().toString());
		myEditTextMensaje.setVisibility(View.VISIBLE);
		myAbsoluteLaout.removeView(myEditTextNew);
		myStep = WALKTHROUGHT_STEP.ENVIAR;
		myAbsoluteLaout.invalidate();
	}
	
	protected int dpToPx(int aDP) {
		return MoneyUtils.dpToPx(aDP);
	}

	protected int pXToDp(int aPx) {
		return MoneyUtils.pxToDp(aPx);
	}

	/**
	 * Reads the platform's status_bar_height dimension; getIdentifier returns 0 when no such
	 * resource exists, and the result then stays 0.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	} 

	@Override
	public void onResume() {
		super.onResume();
		float localvisible_x = myButtonMoney1.getTranslationX();
		Rect c = new Rect();
		myButtonMoney1.getGlobalVisibleRect(c);
		localvisible_x = myButtonMoney1.getRight();
		myButtonMoney1.getLocalVisibleRect(c);
		myButtonMoney1.getHitRect(c);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pushes the first screen event of the walkthrough and gives amount button 1 the label
		// "1€".
		MoneyUtils.getInstance().pushEventOpenScreen("Registration-Induced-CoachSend");
		myButtonMoney1.setText("1€");
		float localvisible_x = myButtonMoney1.getTranslationX();
		Rect c = new Rect();
		myButtonMoney1.getGlobalVisibleRect(c);
		localvisible_x = myButtonMoney1.getRight();
		myButtonMoney1.getLocalVisibleRect(c);
		myButtonMoney1.getHitRect(c);
	}

	@Override
	public void onDestroyView() {
		// The endless shimmer ends with the view.
		shimmer.cancel();
		super.onDestroyView();
	}

}
