/*
 * Shows the user's contacts from four sources (yaap users, Facebook, Twitter and the phone's
 * address book) as action-bar tabs. Each tab swaps which ContactAdapter feeds one ListView. In
 * picker modes the screen returns one or several chosen Person objects to its caller through
 * setResult, or, in the invite mode, sends invitations for the checked contacts. Contact lists,
 * filter text and the current operation live in the MoneyUtils singleton. The fragment reads and
 * rebinds them, and the listener callbacks at the end turn source events into what-codes posted to
 * myHandler, which refreshes the adapters. The lifecycle sets things up in order: onCreate builds
 * the adapters, picks the mode and the tab tags; onCreateView binds the lists; onActivityCreated
 * wires the buttons; onResume builds the tabs, which onPause tears down again.
 */
package com.bradavo.yaapmoney.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.bradavo.yaapmoney.ICommCallback;
import com.bradavo.yaapmoney.IFBListener;
import com.bradavo.yaapmoney.ILocalAgendaListener;
import com.bradavo.yaapmoney.ITWListener;
import com.bradavo.yaapmoney.IYaapListener;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FragmentContactos extends AbstractListFragment implements ActionBar.TabListener, IFBListener, ILocalAgendaListener, ITWListener, IYaapListener{

	/**
	 * Decides how the screen behaves. ONLY_VIEW opens detail screens on tap. PICK_ONE returns a
	 * single contact as RET_CONTACT. PICK_SEVERAL collects checked rows and returns them as
	 * RET_CONTACTS. PICK_SEVERAL_NO_YAAP is the invite flow: the address book comes first, there
	 * is no yaap tab, yaap users' rows are drawn empty, and OK sends invites.
	 */
	public enum MODE_PICKER{
		ONLY_VIEW,
		PICK_ONE,
		PICK_SEVERAL,
		PICK_SEVERAL_NO_YAAP
	}
	/**
	 * Key of the fragment-intent extra read in onCreate; its value must be a serialized
	 * MODE_PICKER.
	 */
	public static final String EXTRA_MODE_PICKER = "EXTRA_MODE_PICKER";
	/**
	 * Result extra keys: RET_CONTACT carries one Person (PICK_ONE and the foundation pick),
	 * RET_CONTACTS carries the picked list (PICK_SEVERAL).
	 */
	public static final String RET_CONTACT = "RET_CONTACT";
	public static final String RET_CONTACTS = "RET_CONTACTS";
	
	/**
	 * Set by onFBUserCancelledLogin. Once true, selecting the Facebook tab shows a popup and jumps
	 * back to tab 0 instead of offering the login dialog again.
	 */
	protected boolean myFBUserCancelled = false;
	/**
	 * Tracks whether the navigation drawer is open, so onDrawerStateChanged knows which action-bar
	 * navigation mode to show.
	 */
	protected boolean myDrawerControllerOpen = false;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each must
	 * stay distinct from the others (0 to 6 here).
	 */
	public static final int RESULT_TW = 5;
	public static final int RESULT_FB = 6;
	public static final int RESULT_MGM = 4;
	public static final int RESULT_CONTACT_DETAILS = 0;
	public static final int RESULT_CONTACT_CHOOSE_EMAIL_PHONE = 1;
	public static final int RESULT_CONTACT_DETAILS_FOUNDATION = 2;
	public static final int RESULT_PICK_FOUNDATION = 3;
	
	/**
	 * Tab tags, used both as each tab's tag and as its position. They are static and not final,
	 * and onCreate reassigns them per mode. Normal modes use yaap 0, Facebook 1, Twitter 2,
	 * address book 3. Invite mode uses address book 0, Facebook 1, Twitter 2, and yaap 5, which
	 * matches no tab. Because they are static, the last onCreate of any instance decides the
	 * values.
	 */
	public static int TAG_TAB_YAAP = 0;
	public static int TAG_TAB_FB = TAG_TAB_YAAP + 1;
	public static int TAG_TAB_TW = TAG_TAB_FB + 1;
	public static int TAG_TAB_AGENDA = TAG_TAB_TW + 1;

	protected MODE_PICKER myModePicker = MODE_PICKER.ONLY_VIEW;
	/**
	 * Navigation mode the action bar had before onResume switched it to tabs; onPause puts it
	 * back.
	 */
	protected int myOldNavigationMode;
	
	/**
	 * Looked up with getActivity().findViewById in onActivityCreated, so these views belong to the
	 * hosting activity's layout, not to this fragment's inflated view.
	 */
	Button myButtonOk;
	TextView myTextViewSelecciona;
	TextView myTextViewInvitar;

	ListView myListView;
	/**
	 * myCurrentTabSelected holds a TAG_TAB value, not necessarily a position. myCurrentRowSelected
	 * is the last tapped row, which onResume scrolls back to when it is above 0.
	 */
	int myCurrentTabSelected = 0;
	int myCurrentRowSelected = 0;
	
	/**
	 * Lista para devolver el resultado en modo multi-picker
	 */
	protected List<Person> myListMultiplePick = new ArrayList<Person>();
	
	/**
	 * Adaptador para las listas de contactos
	 */
	ContactAdapter myAdapterAgenda;
	/**
	 * ICommCallback whose onResult ignores the message it receives.
	 */
	public class InviteCallback implements ICommCallback{

		@Override
		public void onResult(Message msg) {
		}
	}
	/**
	 * One adapter per tab, all created in onCreate with no list, so each starts in no-data mode
	 * and shows a single loading row until a list is bound.
	 */
	ContactAdapter myAdapterYaap;
	ContactAdapter myAdapterFacebook;
	ContactAdapter myAdapterTwitter;
	/**
	 * Handler para actualizar el listView
	 */	
	protected Handler myHandler = new Handler(){
		
		// Every message is first passed to MoneyUtils.processGenericHandlerMessage, then its
		// what-code picks which adapters to rebind or refresh. In PICK_SEVERAL most
		// notifyDataSetChanged calls are skipped, although lists are still rebound with setList.
		// Codes with no branch of their own, such as WHAT_TW_ERROR (8), fall through to
		// showErrorComm at the end.
		@Override
        public void handleMessage(Message msg) {
                super.handleMessage(msg);
                
                MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, getActivity());
                if (msg.what == WHAT_FB_PHOTOS_DOWNLOADED)
                {
                	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
                	{
						myAdapterFacebook.notifyDataSetChanged();
	                	myAdapterYaap.notifyDataSetChanged();
	                	myAdapterTwitter.notifyDataSetChanged();
	                	
                	}
                }else if (msg.what == WHAT_SELECT_OR_UNSELECT_ALL){
                	myAdapterFacebook.notifyDataSetChanged();
                	myAdapterAgenda.notifyDataSetChanged();
                	myAdapterTwitter.notifyDataSetChanged();

                }
                else if (msg.what == WHAT_FB_ONE_PHOTO_DOWNLOADED){
                	if (myModePicker != MODE_PICKER.PICK_SEVERAL){
						myAdapterFacebook.notifyDataSetChanged();
	                	myAdapterYaap.notifyDataSetChanged();
                	}
                }
                else if (msg.what == WHAT_YAAP_PERSON_PHOTO_DOWNLOADED){
                	if (myModePicker != MODE_PICKER.PICK_SEVERAL){
						myAdapterAgenda.notifyDataSetChanged();
	                	myAdapterYaap.notifyDataSetChanged();
	                	myAdapterTwitter.notifyDataSetChanged();
	                	myAdapterFacebook.notifyDataSetChanged();
                	}
                }
                else if (msg.what == WHAT_FB_LIST_DOWNLOADED)
                {
                	// setList replaces the adapter's list with the singleton's processed Facebook
                	// list and clears the loading state when that list is non-null; a null list
                	// puts the loading row back.
                	myAdapterFacebook.setList(MoneyUtils.getInstance().getFacebookListProcessed());
                	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
                	{
						myAdapterYaap.notifyDataSetChanged();
						myAdapterFacebook.notifyDataSetChanged();
                	}
					// Setting the adapter again on the list view only when the Facebook tab is
					// showing makes the new rows appear; other tabs keep their own adapter.
					if(myCurrentTabSelected==TAG_TAB_FB){
						getListView().setAdapter(myAdapterFacebook);
					}
                }else if (msg.what == WHAT_LOCAL_AGENDA_READY){
                	// Same rebinding for the address book; the loading row stays while the
                	// singleton has no agenda list yet.
                	myAdapterAgenda.setList(MoneyUtils.getInstance().getAgendaList());
                	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
                	{
	                	if (MoneyUtils.getInstance().getAgendaList() == null){
	                		myAdapterAgenda.setNoData(true);
	                	}
	                	myAdapterAgenda.notifyDataSetChanged();
	                	myAdapterYaap.notifyDataSetChanged();
                	}
                	// Once the address book is loaded, asks the comm manager (answering on the
                	// main activity's handler) to find which of these local contacts are yaap
                	// users.
                	if (MoneyUtils.getInstance().getAgendaList() != null){
						MoneyUtils.getInstance().getCommMgr().getYaapUserFromLocalList(MoneyUtils.getInstance().getHandlerMainActivity(),MainActivity.PETICION_GET_YAAP_USER_FROM_LOCAL_LIST,null,null);
                	}
				}else if (msg.what == WHAT_FB_ERROR)
                {
					// Builds the Facebook error text, appending the exception's message after a
					// dot when the message object is an Exception, e.g. the error string followed
					// by ".timeout".
					String errorFB = FragmentContactos.this.getString(R.string.facebook_error);
					if(msg.obj!=null && msg.obj instanceof Exception){
						errorFB += "." + ((Exception)msg.obj).getMessage();
					}
					
         	}else if (msg.what == WHAT_TW_PHOTOS_DOWNLOADED)
            {
            	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
            	{
					myAdapterTwitter.notifyDataSetChanged();
					myAdapterYaap.notifyDataSetChanged();
            	}
            }else if (msg.what == WHAT_TW_PHOTO_DOWNLOADED)
            {
            	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
            	{
					myAdapterTwitter.notifyDataSetChanged();
					myAdapterYaap.notifyDataSetChanged();
            	}
            }else if (msg.what == WHAT_TW_PERSON_ADDED)
            {
            	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
            	{
					myAdapterTwitter.notifyDataSetChanged();
					myAdapterYaap.notifyDataSetChanged();
            	}
            }else if (msg.what == WHAT_YAAP_PERSON_ADDED)
            {
            	// In every mode: the adapter shows the very list that has just grown
					myAdapterYaap.notifyDataSetChanged();
            }else
            if (msg.what == WHAT_TW_CLEAR_LIST)
            {
            	// Replaces the singleton's Twitter list with a new empty list and binds it.
            	// Because setList receives a non-null list, the tab shows zero rows rather than
            	// the loading row.
            	MoneyUtils.getInstance().setTwitterListProcessed(new ArrayList<Person>());
            	myAdapterTwitter.setList(MoneyUtils.getInstance().getTwitterListProcessed());
            	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
            	{
					myAdapterTwitter.notifyDataSetChanged();
					myAdapterYaap.notifyDataSetChanged();
            	}
            }
            else if (msg.what == WHAT_TW_LIST_DOWNLOADED)
            {
            	myAdapterTwitter.setList(MoneyUtils.getInstance().getTwitterListProcessed());
            	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
            	{
					myAdapterYaap.notifyDataSetChanged();
					myAdapterTwitter.notifyDataSetChanged();
            	}
            	// The activity can be detached when a late message arrives, so the progress
            	// spinner is hidden only when getActivity() is non-null.
            	if (getActivity() != null){
            		getActivity().setProgressBarIndeterminateVisibility(false);
            	}
            }else if (msg.what == WHAT_LOCAL_AGENDA_READY)
            {
            	if (myModePicker != MODE_PICKER.PICK_SEVERAL)
            	{
					myAdapterAgenda.notifyDataSetChanged();
					myAdapterYaap.notifyDataSetChanged();
            	}
            	if (getActivity() != null){
            		getActivity().setProgressBarIndeterminateVisibility(false);
            	}
            }else{
				// Anything not matched above, including WHAT_TW_ERROR, is treated as a
				// communication error and shown by showErrorComm.
				MoneyUtils.getInstance().showErrorComm(msg, getActivity());
			}
		}
	};
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// findItem returns null for an id the menu lacks, so both the campana and badge items must
		// be present in the menu built by the host before this runs.
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Relies on the adapters built in onCreate. The address-book and yaap lists are bound
		// here; a null list leaves that adapter showing its loading row.
		View retorno = inflater.inflate(R.layout.fragment_contactos, container, false);
		myListView = (ListView)retorno.findViewById(android.R.id.list);
		
		myAdapterAgenda.setList(MoneyUtils.getInstance().getAgendaList());
		myAdapterAgenda.notifyDataSetChanged();
		
		myAdapterYaap.setList(MoneyUtils.getInstance().getYaapListUsers());
		myAdapterYaap.notifyDataSetChanged();
		
		// The first adapter shown follows the mode: yaap contacts normally, the address book in
		// invite mode, where the screen-open event is also logged because no tab has yaap.
		if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
			myListView.setAdapter(myAdapterYaap);
		}else{
			myListView.setAdapter(myAdapterAgenda);
			MoneyUtils.getInstance().pushEventOpenScreen("Invite-selectContact-addressBook");
		}
		
		return retorno;
	}
	MenuItem myMenuItemRefresh;
		
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		myButtonOk = (Button)getActivity().findViewById(R.id.buttonOk);
		
		myTextViewInvitar = (TextView)getActivity().findViewById(R.id.textViewInvitar);
		
		// The invite-friends text shows only in ONLY_VIEW; onTabSelected later narrows it further
		// to the yaap tab.
		if (myModePicker == MODE_PICKER.ONLY_VIEW){
			myTextViewInvitar.setVisibility(View.VISIBLE);
		}else{
			myTextViewInvitar.setVisibility(View.GONE);
		}
		//Clic en el texto de invitar
		myTextViewInvitar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Analytics key "InviteFriends", suffixed with the guest amount and a euro sign
				// when that amount is present, non-empty and not "0". For example a guest amount
				// of "5" gives "InviteFriends_5€".
				String clave = "InviteFriends";
				if (MoneyUtils.getInstance().getUserInfo() != null && MoneyUtils.getInstance().getUserInfo().getMGMInfo() != null && MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount() != null && MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount().length() > 0 && !MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount().equals("0")){
					clave+="_" + MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount() + "€";
				}
				// The screen name follows the current tab; "Menu" stays when the tab value matches
				// none of the four tags.
				String screenName= "Menu";
				if (myCurrentTabSelected == TAG_TAB_YAAP){
					screenName = "Contacts-" + "yaap";
				}else if (myCurrentTabSelected == TAG_TAB_FB){
					screenName = "Contacts-" + "facebook";
				}else if (myCurrentTabSelected == TAG_TAB_TW){
					screenName = "Contacts-" + "twitter";
				}else if (myCurrentTabSelected == TAG_TAB_AGENDA){
					screenName = "Contacts-" + "addressBook";
				}
				MoneyUtils.getInstance().pushEventButtonClick(screenName, clave);
				getMainActivity().selectItem(MainActivity.ITEM_INVITE);
			}
		});
		
		//y también para el clic en ok
		myButtonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onButtonOk();
			}
		});
		
		myTextViewSelecciona = (TextView)getActivity().findViewById(R.id.textViewSelecciona);
		
		// Invite mode starts on the address book with every non-yaap contact already checked,
		// which is why isMGMSelectedAll starts true. PICK_SEVERAL keeps the OK button and counter
		// as the layout has them; PICK_ONE and ONLY_VIEW hide both.
		if (myModePicker == MODE_PICKER.PICK_SEVERAL || myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP)
		{
			if (myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
				myCurrentTabSelected = TAG_TAB_AGENDA;
				selectAllInvite();
				updateMultiplePickNoYaapTexts();
			}
		}else{
			myButtonOk.setVisibility(View.GONE);
			myTextViewSelecciona.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing in PICK_ONE and ONLY_VIEW. In PICK_SEVERAL the picked list goes back as a
	 * Serializable extra (myListMultiplePick is an ArrayList). In invite mode it logs, sends the
	 * invites and opens the sending screen with RESULT_MGM, whose answer onActivityResult handles.
	 */
	protected void onButtonOk(){
		if (myModePicker.equals(MODE_PICKER.PICK_SEVERAL)){
			Intent i = new Intent();
			i.putExtra(RET_CONTACTS, (Serializable)myListMultiplePick);
			setResult(Activity.RESULT_OK, i);
			// Calls the parent's onBackPressed directly so this class's override does not replace
			// the RESULT_OK just set with RESULT_CANCELED.
			super.onBackPressed();
		}else if (myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
			// Total counts the non-yaap contacts on the current tab, using the filtered list while
			// a filter is active. "unknown" and 0 remain when the tab matches none of the three.
			String screenName = "unknown";
			int total = 0;
			if (myCurrentTabSelected == TAG_TAB_AGENDA){
				screenName = "Invite-selectContact-addressBook";
				if(MoneyUtils.getInstance().isContactFilterActive()){
					total = MoneyUtils.getInstance().getNumberContactsNoYaap(MoneyUtils.getInstance().getAgendaListFiltered());
				}else{
					total = MoneyUtils.getInstance().getNumberContactsNoYaap(MoneyUtils.getInstance().getAgendaList());
				}
			}else if (myCurrentTabSelected == TAG_TAB_FB){
				screenName = "Invite-selectContact-facebook";
				if(MoneyUtils.getInstance().isContactFilterActive()){
					total = MoneyUtils.getInstance().getNumberContactsNoYaap(MoneyUtils.getInstance().getFBListFiltered());
				}else{
					total = MoneyUtils.getInstance().getNumberContactsNoYaap(MoneyUtils.getInstance().getFacebookListProcessed());
				}
			}else if (myCurrentTabSelected == TAG_TAB_TW){
				screenName = "Invite-selectContact-twitter";
				if(MoneyUtils.getInstance().isContactFilterActive()){
					total = MoneyUtils.getInstance().getNumberContactsNoYaap(MoneyUtils.getInstance().getTWListFiltered());
				}else{
					total = MoneyUtils.getInstance().getNumberContactsNoYaap(MoneyUtils.getInstance().getTwitterListProcessed());
				}
			}
			// Logged as picked "_of_" total; for example 3 picks out of 10 non-yaap contacts gives
			// "3_of_10".
			int seleccionados = myListMultiplePick.size();
			// The MGM info may be missing, as the invite-text click handler allows.
			String invitado = MoneyUtils.getInstance().getUserInfo().getMGMInfo() != null ? MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount() : null;
			// Java string concatenation turns a null guest amount into the text "null", so the
			// label becomes "OK_null€".
			MoneyUtils.getInstance().pushEventButtonClick(screenName,"OK_" + invitado + "€");
			MoneyUtils.getInstance().pushEventInvite(screenName, seleccionados + "_of_" + total, invitado + "€");
			MoneyUtils.getInstance().getCommMgr().invite(myListMultiplePick, null, 0, getActivity(),null);
			// The same list is stored as the persons of the current operation before the sending
			// screen starts.
			MoneyUtils.getInstance().setListPersonsOperation(myListMultiplePick);
			Intent intentEnviando = new Intent(getActivity(),ActivityEnvioSolicitudOk.class);
			startActivityForResult(intentEnviando,RESULT_MGM);
		}
	}
	@Override
	public void onBackPressed() {
		//Si se sale sin elegir, se devuelve un resultado de cancelado
		setResult(Activity.RESULT_CANCELED, null);
		// Result paths that have already set RESULT_OK call super.onBackPressed() directly, so
		// they do not pass through this override.
		super.onBackPressed();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh item starts hidden; onTabSelected shows it on non-yaap tabs outside invite
		// mode. It null-checks myMenuItemRefresh because tabs can be selected before this menu
		// exists.
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_contactos, menu);
		myMenuItemRefresh = menu.findItem(R.id.itemRefresh);
		myMenuItemRefresh.setVisible(false);
		
		mySearchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
		myMenuItemFilter = menu.findItem(R.id.action_search);
		// Each keystroke stores the text as the shared contacts filter and refilters the current
		// tab. Returning false on submit leaves the default submit handling in place.
		mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String text) {
				MoneyUtils.getInstance().setContactsFilter(text);
				filter();
				return true;
			}
		});
		
		myMenuItemFilter.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			
			// Collapsing the search view clears the filter to the empty string and rebinds the
			// full list of the tab current at that moment; onTabUnselected triggers this when
			// switching tabs.
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				MoneyUtils.getInstance().setContactsFilter("");
				filter();
				return true;
			}
		});
		
		MenuItem itemMGM = menu.findItem(R.id.itemMGM);
		
		// The select-all toggle item exists only for invite mode.
		if (myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
			itemMGM.setVisible(true);
		}else{
			itemMGM.setVisible(false);
		}	
			
	}
	
	/**
	 * Only the current tab's adapter is rebound. With a filter active, MoneyUtils.filter builds a
	 * list from the full one and stores it in the singleton, where selectAllInvite,
	 * unselectAllInvite and onButtonOk read it. When the full list is null, or empty for the last
	 * three tabs, the adapter keeps what it had. Without a filter the full list is bound again.
	 */
	protected void filter(){
		if (myCurrentTabSelected == TAG_TAB_YAAP){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				if (MoneyUtils.getInstance().getYaapListUsers() != null){
					MoneyUtils.getInstance().setYaapListFiltered(MoneyUtils.getInstance().filter(MoneyUtils.getInstance().getYaapListUsers(), MoneyUtils.getInstance().getContactsFilter()));
					myAdapterYaap.setList(MoneyUtils.getInstance().getYaapListFiltered());
					myAdapterYaap.notifyDataSetChanged();
				}
			}else{
				myAdapterYaap.setList(MoneyUtils.getInstance().getYaapListUsers());
				myAdapterYaap.notifyDataSetChanged();
			}
		}else if (myCurrentTabSelected == TAG_TAB_FB){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				if (MoneyUtils.getInstance().getFacebookListProcessed() != null && MoneyUtils.getInstance().getFacebookListProcessed().size() > 0){
					MoneyUtils.getInstance().setFBListFiltered(MoneyUtils.getInstance().filter(MoneyUtils.getInstance().getFacebookListProcessed(), MoneyUtils.getInstance().getContactsFilter()));
					myAdapterFacebook.setList(MoneyUtils.getInstance().getFBListFiltered());
					myAdapterFacebook.notifyDataSetChanged();
				}
			}else{
				myAdapterFacebook.setList(MoneyUtils.getInstance().getFacebookListProcessed());
				myAdapterFacebook.notifyDataSetChanged();
			}
		}else if (myCurrentTabSelected == TAG_TAB_TW){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				if (MoneyUtils.getInstance().getTwitterListProcessed() != null && MoneyUtils.getInstance().getTwitterListProcessed().size() > 0){
					MoneyUtils.getInstance().setTWListFiltered(MoneyUtils.getInstance().filter(MoneyUtils.getInstance().getTwitterListProcessed(), MoneyUtils.getInstance().getContactsFilter()));
					myAdapterTwitter.setList(MoneyUtils.getInstance().getTWListFiltered());
					myAdapterTwitter.notifyDataSetChanged();
				}
			}else{
				myAdapterTwitter.setList(MoneyUtils.getInstance().getTwitterListProcessed());
				myAdapterTwitter.notifyDataSetChanged();				
			}
		}else if (myCurrentTabSelected == TAG_TAB_AGENDA){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				if (MoneyUtils.getInstance().getAgendaList() != null && MoneyUtils.getInstance().getAgendaList().size() > 0){
					MoneyUtils.getInstance().setAgendaListFiltered(MoneyUtils.getInstance().filter(MoneyUtils.getInstance().getAgendaList(), MoneyUtils.getInstance().getContactsFilter()));
					myAdapterAgenda.setList(MoneyUtils.getInstance().getAgendaListFiltered());
					myAdapterAgenda.notifyDataSetChanged();
				}
			}else{
				myAdapterAgenda.setList(MoneyUtils.getInstance().getAgendaList());
				myAdapterAgenda.notifyDataSetChanged();					
			}
		}
	}
	MenuItem myMenuItemFilter = null;
	SearchView mySearchView = null;
	/**
	 * True right after invite mode preselects everything in onActivityCreated; each tap on the MGM
	 * item flips it and runs the opposite action.
	 */
	boolean isMGMSelectedAll = true;
	
	/**
	 * Handles the refresh and select-all items, then forwards every item to the parent and returns
	 * its answer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        case R.id.itemRefresh:
	            refrescarContactos();
	            break;
	        case R.id.itemMGM:
	        	// Select and unselect act only on the current tab's list, so picks made on other
	        	// tabs stay.
	        	if (isMGMSelectedAll){
	        		unselectAllInvite();
	        	}else{
	        		selectAllInvite();
	        	}
	        	isMGMSelectedAll = !isMGMSelectedAll;
	        	break;
	        default:
	            break;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The yaap tab has no branch; the refresh item is hidden on that tab.
	 */
	protected void refrescarContactos(){
		if (myCurrentTabSelected == TAG_TAB_FB){
			refrescarFB();
		}else if (myCurrentTabSelected == TAG_TAB_TW){
			refrescarTW();
		}else if (myCurrentTabSelected == TAG_TAB_AGENDA){
			MoneyUtils.getInstance().refrescarAgenda();
		}
	}
	
	/**
	 * Runs only with a Twitter token on disk and no Twitter job in state other than NONE. It
	 * empties the adapter and the singleton list, shows the loading row, then starts a new
	 * download; while a job runs, a toast says so. Without a token nothing happens.
	 */
	protected void refrescarTW(){
		if (MoneyUtils.getInstance().isTWTokenOnDisk()){
			if (MoneyUtils.getInstance().getTWState().equals(MoneyUtils.TW_STATE.NONE)){
				myAdapterTwitter.setList(null);
				myAdapterTwitter.setNoData(true);
				
				MoneyUtils.getInstance().setTwitterListProcessed(null);

				myAdapterTwitter.notifyDataSetChanged();
				MoneyUtils.getInstance().refreshTWList();
			}else{
				Toast.makeText(getActivity(),getString(R.string.fragment_contacts_refresh_tw_already_running), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * With a Facebook token on disk, clears both the raw and the processed lists and asks the main
	 * activity to fetch the contacts again. The tab shows the loading row until onFBListDownloaded
	 * posts WHAT_FB_LIST_DOWNLOADED and the handler rebinds the list.
	 */
	protected void refrescarFB(){
		if (MoneyUtils.getInstance().isFBTokenOnDisk()){
			myAdapterFacebook.setList(null);
			myAdapterFacebook.setNoData(true);
			
			MoneyUtils.getInstance().setFacebookListProcessed(null);
			MoneyUtils.getInstance().setFacebookList(null);
			
			myAdapterFacebook.notifyDataSetChanged();
			
			getMainActivity().getFBContactsFromServer();
		}
	}
	
	/**
	 * Unregisters from all four sources so callbacks stop while stopped; onResume registers again.
	 */
	@Override
    public void onStop() {
		super.onStop();
        MoneyUtils.getInstance().removeFBListener(this);
        MoneyUtils.getInstance().removeTWListener(this);
        MoneyUtils.getInstance().removeYaapListener(this);
        MoneyUtils.getInstance().removeAgendaListener(this);
     }

	/**
	 * Work runs only when checkSingletonStatus() is true. It registers this fragment with the
	 * singleton, empties previous picks and builds fresh adapters. The mode comes from the
	 * fragment intent, defaulting to ONLY_VIEW, and the tab tags are set per mode. Lists that are
	 * already downloaded are bound at once, and a list-downloaded message is posted so the handler
	 * refreshes them after creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkSingletonStatus()){
			MoneyUtils.getInstance().setFragmentContactos(this);
			setHasOptionsMenu(true);
			
			myListMultiplePick.clear();
			
			myAdapterYaap = new YaapContactAdapter(null);
			myAdapterAgenda = new AgendaContactAdapter(null);
			myAdapterFacebook = new FacebookContactAdapter(null);
			myAdapterTwitter = new TwitterContactAdapter(null);
			
			if (getFragmentIntent() != null && getFragmentIntent().hasExtra(EXTRA_MODE_PICKER)){
				myModePicker = (MODE_PICKER)getFragmentIntent().getSerializableExtra((EXTRA_MODE_PICKER));
			}else{
				myModePicker = MODE_PICKER.ONLY_VIEW;
			}
			// An invitation in progress forces invite mode, whatever the intent extra said.
			if ((MoneyUtils.getInstance().getCurrentOperation()== MoneyUtils.CURRENT_OPERATION.INVITACION)){
				myModePicker = MODE_PICKER.PICK_SEVERAL_NO_YAAP;
			}
			if (myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
				//En modo invitación la agenda va primero y la pestaña yaap queda fuera
				TAG_TAB_YAAP = 5;
				// The value 5 for the yaap tag lies beyond the three invite tabs, so tag
				// comparisons never match a real tab and updateTabIcon's count checks skip it.
				TAG_TAB_AGENDA = 0;
				TAG_TAB_FB = TAG_TAB_AGENDA + 1;
				TAG_TAB_TW = TAG_TAB_FB + 1;
				
			}else{
				TAG_TAB_YAAP = 0;
				TAG_TAB_FB = TAG_TAB_YAAP + 1;
				TAG_TAB_TW = TAG_TAB_FB + 1;
				TAG_TAB_AGENDA = TAG_TAB_TW + 1;
			}
			
			MoneyUtils.getInstance().addFBListener(this);
			MoneyUtils.getInstance().addTWListener(this);
			MoneyUtils.getInstance().addYaapListener(this);

			// Facebook contacts already processed are shown directly. Otherwise, if a token exists
			// but the SDK session is not connected, the info is requested with the last argument
			// false, unlike the true passed from the tab's login dialog.
			if (MoneyUtils.getInstance().getFacebookListProcessed() != null){
				MoneyUtils.getInstance().cancelProgressDialog(null);
				myAdapterFacebook.setList(MoneyUtils.getInstance().getFacebookListProcessed());
				myHandler.sendEmptyMessage(FragmentContactos.WHAT_FB_LIST_DOWNLOADED);
			}else if (MoneyUtils.getInstance().isFBTokenOnDisk() && !MoneyUtils.getInstance().isFbSDKConnected()){
				MoneyUtils.getInstance().getFBInfo(getActivity(), getMainActivity().getSavedInstance(), this, false);
			}
			if (MoneyUtils.getInstance().getTwitterListProcessed() != null){
				MoneyUtils.getInstance().cancelProgressDialog(null);
				myAdapterTwitter.setList(MoneyUtils.getInstance().getTwitterListProcessed());
				// setList has just cleared the loading state; while the download or permission
				// step is still running, setNoData(true) brings the loading row back. The order of
				// these two calls matters.
				if (MoneyUtils.getInstance().getTWState() == MoneyUtils.TW_STATE.DOWNLOADING_TW_LIST || MoneyUtils.getInstance().getTWState() == MoneyUtils.TW_STATE.GETTING_TW_PERMISSIONS){
					myAdapterTwitter.setNoData(true);
				}
				myHandler.sendEmptyMessage(WHAT_TW_LIST_DOWNLOADED);
			}
			MoneyUtils.getInstance().addAgendaListener(this);
			
			// Clearing the fragment intent after reading it means EXTRA_MODE_PICKER is consumed by
			// this creation.
			clearFragmentIntent();
		}
	}
	

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Gives the selected tab its highlighted icon and the rest their plain one. In normal modes
	 * positions equal tags, so getTabAt(tag) works. In invite mode positions 0, 1 and 2 are fixed
	 * to address book, Facebook and Twitter. The tab-count checks matter because adding the first
	 * tab in onResume selects it, calling this while only one tab exists.
	 */
	protected void updateTabIcon(int aSelected){

		int iconFacebookSelected = R.drawable.contactos_facebook_seleccionado;
		int iconTwitterSelected = R.drawable.contactos_twitter_seleccionado;
		int iconAgendaSelected = R.drawable.contactos_agenda_seleccionado;
		int iconYaapSelected = R.drawable.contactos_yaap_seleccionado;


		int iconYaap = R.drawable.contactos_yaap;
		int iconFacebook = R.drawable.contactos_facebook;
		int iconTwitter = R.drawable.contactos_twitter;
		int iconAgenda = R.drawable.contactos_agenda;

		ActionBar ab = getActivity().getActionBar(); 
		
		if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
			if (ab.getTabCount() > TAG_TAB_YAAP){
				ab.getTabAt(TAG_TAB_YAAP).setIcon((aSelected == TAG_TAB_YAAP ? iconYaapSelected : iconYaap));
			}
			if (ab.getTabCount() > TAG_TAB_FB){
				ab.getTabAt(TAG_TAB_FB).setIcon((aSelected == TAG_TAB_FB ? iconFacebookSelected : iconFacebook));
			}
			if (ab.getTabCount() > TAG_TAB_TW){
				ab.getTabAt(TAG_TAB_TW).setIcon((aSelected == TAG_TAB_TW ? iconTwitterSelected : iconTwitter));
			}
			if (ab.getTabCount() > TAG_TAB_AGENDA){
				ab.getTabAt(TAG_TAB_AGENDA).setIcon((aSelected == TAG_TAB_AGENDA ? iconAgendaSelected : iconAgenda));
			}
		}else{
			if (ab.getTabCount() > TAG_TAB_AGENDA){
				ab.getTabAt(0).setIcon((aSelected == TAG_TAB_AGENDA ? iconAgendaSelected : iconAgenda));
			}
			if (ab.getTabCount() > TAG_TAB_FB){
				ab.getTabAt(1).setIcon((aSelected == TAG_TAB_FB ? iconFacebookSelected : iconFacebook));
			}
			if (ab.getTabCount() > TAG_TAB_TW){
				ab.getTabAt(2).setIcon((aSelected == TAG_TAB_TW ? iconTwitterSelected : iconTwitter));
			}
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tags were set from ints in onResume, so they come back as Integer objects.
		myCurrentTabSelected = ((Integer)tab.getTag()).intValue();
		
		int pestania = ((Integer)tab.getTag()).intValue();
		if (myMenuItemRefresh != null){
			if (pestania == TAG_TAB_YAAP || myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
				myMenuItemRefresh.setVisible(false);
			}else{
				myMenuItemRefresh.setVisible(true);
			}
		}
		updateTabIcon(myCurrentTabSelected);
		if (myListView != null){
			// The label feeds the screen name. For example the Facebook tab gives
			// "Send-selectContact-faceBook" in PICK_ONE, while invite mode builds its own names
			// such as "Invite-selectContact-facebook".
			String label = null;
			if (pestania == TAG_TAB_YAAP){
				label = "yaap";
			}else if (pestania == TAG_TAB_FB){
				label = "faceBook";
			}else if (pestania == TAG_TAB_TW){
				label = "twitter";
			}else if (pestania == TAG_TAB_AGENDA){
				label = "addressBook";
			}
			String screenName = null;
			//Nombre de pantalla según el modo, más el tab
			if (myModePicker == MODE_PICKER.PICK_ONE){
				screenName = "Send-selectContact-" + label;
			}else if (myModePicker == MODE_PICKER.PICK_SEVERAL){
				screenName = "Request-selectContact-" + label;
			}else if (myModePicker == MODE_PICKER.ONLY_VIEW){
				screenName = "Contacts-" + label;
			}else if (myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
				if (pestania == TAG_TAB_YAAP){
					screenName =  "Invite-selectContact-" + "yaap";
				}else if (pestania == TAG_TAB_FB){
					screenName =  "Invite-selectContact-" + "facebook";
				}else if (pestania == TAG_TAB_TW){
					screenName =  "Invite-selectContact-" + "twitter";
				}else if (pestania == TAG_TAB_AGENDA){
					screenName =  "Invite-selectContact-" + "addressBook";
				}
			}
			MoneyUtils.getInstance().pushEventOpenScreen(screenName);
			final ActionBar abar = getMainActivity().getActionBar();
			// equals on the Integer tag compares values, so the boxed tag matches the current
			// static tag value.
			if (tab.getTag().equals(new Integer(TAG_TAB_YAAP))){
				getListView().setAdapter(myAdapterYaap);
			}else if (tab.getTag().equals(new Integer(TAG_TAB_FB))){
				// The Facebook list is shown when the user has Facebook registered or is
				// activating it from configuration. Otherwise a connect dialog appears, or, after
				// an earlier cancelled login, a popup and a jump to tab 0.
				if (MoneyUtils.getInstance().getUserInfo().isSnRegistered("FACEBOOK")||MoneyUtils.getInstance().isFBActivatingFromConfiguration()){
					getListView().setAdapter(myAdapterFacebook);
				}else{
					if (!myFBUserCancelled){
						new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.app_name)).setMessage(getActivity().getString(R.string.contactos_conectar_facebook)).setPositiveButton(getActivity().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
								//flag de que hemos iniciado facebook en esta ejecución
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
								// commit() writes the preference synchronously before the Facebook
								// info request starts.
								editor.putBoolean(MoneyUtils.getInstance().getPreferenceFBGetInfoStarted(), true);
								editor.commit();
								MoneyUtils.getInstance().getFBInfo(getMainActivity(), getMainActivity().getSavedInstance(), FragmentContactos.this, true);
								// The Facebook adapter is shown at once; it keeps its loading row
								// until the handler rebinds it on WHAT_FB_LIST_DOWNLOADED.
								getListView().setAdapter(myAdapterFacebook);
								}
						 })
						 .setNegativeButton(getActivity().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
					            	// Cancelling goes back to the mode's first tab: yaap normally,
					            	// address book in invite mode.
					            	if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
					            		abar.selectTab(abar.getTabAt(TAG_TAB_YAAP));
					            	}else{
					            		abar.selectTab(abar.getTabAt(TAG_TAB_AGENDA));
					            	}
								}
						 })
					 .show();
					}else{
						MoneyUtils.getInstance().showPopup(getString(R.string.fb_cancelled), getActivity());
						// Tab 0 is the yaap tab in normal modes and the address-book tab in invite
						// mode.
						getActivity().getActionBar().selectTab(getActivity().getActionBar().getTabAt(0));
					}
				}
			}else if (tab.getTag().equals(new Integer(TAG_TAB_TW))){
				// Without a stored Twitter token the user is warned and can open ActivityTwitter
				// with request code RESULT_TW; cancelling returns to the mode's first tab.
				if (!MoneyUtils.getInstance().isTWTokenOnDisk()){
					new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.app_name)).setMessage(getActivity().getString(R.string.fragment_contactos_tw_primera_carga_lento_aviso)).setPositiveButton(getActivity().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							FragmentContactos.this.startActivityForResult(new Intent(getActivity(), ActivityTwitter.class), RESULT_TW);
							}
					 })
					 .setNegativeButton(getActivity().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
				            	if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
				            		abar.selectTab(abar.getTabAt(TAG_TAB_YAAP));
				            	}else{
				            		abar.selectTab(abar.getTabAt(TAG_TAB_AGENDA));
				            	}
							}
					 })
					 .show();
				}else{
					// If the adapter holds nothing yet but the singleton already has a processed
					// list, that list is bound before the adapter is shown.
					if ((myAdapterTwitter.getList() == null || myAdapterTwitter.getList().size() == 0) && MoneyUtils.getInstance().getTwitterListProcessed() != null){
						myAdapterTwitter.setList(MoneyUtils.getInstance().getTwitterListProcessed());
					}
					getListView().setAdapter(myAdapterTwitter);
				}
			}else if (tab.getTag().equals(new Integer(TAG_TAB_AGENDA))){
				getListView().setAdapter(myAdapterAgenda);
			}
		}
		
		// The invite-friends text shows only when viewing contacts on the yaap tab.
		if (myModePicker == MODE_PICKER.ONLY_VIEW && tab.getTag().equals(new Integer(TAG_TAB_YAAP))){
			myTextViewInvitar.setVisibility(View.VISIBLE);
		}else{
			myTextViewInvitar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * What-codes for myHandler, posted by the listener callbacks and by selectAllInvite and
	 * unselectAllInvite. Each value must stay unique, since the handler's branches compare against
	 * them.
	 */
	public static final int WHAT_FB_LIST_DOWNLOADED = 0;
	public static final int WHAT_FB_PHOTOS_DOWNLOADED = 1;
	public static final int WHAT_LOCAL_AGENDA_READY = 2;
	public static final int WHAT_FB_ERROR = 3;
	public static final int WHAT_FB_ONE_PHOTO_DOWNLOADED = 4;
	public static final int WHAT_TW_LIST_DOWNLOADED = 5;
	public static final int WHAT_TW_PHOTO_DOWNLOADED = 6;
	public static final int WHAT_TW_PHOTOS_DOWNLOADED = 7;
	public static final int WHAT_TW_ERROR = 8;
	public static final int WHAT_TW_PERSON_ADDED = 9;
	public static final int WHAT_TW_CLEAR_LIST = 10;
	public static final int WHAT_YAAP_PERSON_ADDED = 11;
	public static final int WHAT_YAAP_PERSON_PHOTO_DOWNLOADED=12; 
	public static final int WHAT_SELECT_OR_UNSELECT_ALL = 13;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are matched by request code; RESULT_TW and RESULT_FB have no branch here.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESULT_CONTACT_DETAILS){
			// After a detail screen, a detail contact left in the singleton means an operation was
			// started there, so the main activity goes to home; all adapters refresh in either
			// case.
			if (MoneyUtils.getInstance().getDetailContact() != null){
				getMainActivity().selectItem(MainActivity.ITEM_HOME);
			}
			myAdapterAgenda.notifyDataSetChanged();
			myAdapterYaap.notifyDataSetChanged();
			myAdapterTwitter.notifyDataSetChanged();
			myAdapterFacebook.notifyDataSetChanged();
		}else if (requestCode == RESULT_CONTACT_CHOOSE_EMAIL_PHONE && data != null){
			// The chooser returns the contact, narrowed to one email or phone, under the same
			// EXTRA_CONTACT key it was sent with.
			Person contact = (Person)data.getSerializableExtra("EXTRA_CONTACT");
			if (myModePicker == MODE_PICKER.PICK_ONE){
				Intent i = new Intent();
				i.putExtra(RET_CONTACT, contact);
				setResult(Activity.RESULT_OK, i);
				super.onBackPressed();
			}else
			if (myModePicker == MODE_PICKER.PICK_SEVERAL || myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
				// remove then add drops the first earlier entry equal to this contact, if any, and
				// puts the returned copy at the end.
				myListMultiplePick.remove(contact);
				myListMultiplePick.add(contact);
				updateMultiplePickNoYaapTexts();
			}
		}else if (requestCode == RESULT_PICK_FOUNDATION){
			// The foundation screen leaves its choice in the singleton's detail contact; OK
			// returns it, anything else cancels, and the screen closes either way.
			if (resultCode == Activity.RESULT_OK){
				Intent i = new Intent();
				i.putExtra(RET_CONTACT, MoneyUtils.getInstance().getDetailContact());
				setResult(Activity.RESULT_OK, i);
			}else{
				setResult(Activity.RESULT_CANCELED,null);
			}
			super.onBackPressed();
		}else if (requestCode == RESULT_MGM){
			// With MGM active the fragment closes after sending invites (FragmentMemberGetMember
			// ends the invitation). Otherwise the invitation ends here and the main activity
			// switches to item 1.
			if (MoneyUtils.getInstance().getUserInfo().getMGMInfo() != null && MoneyUtils.getInstance().getUserInfo().getMGMInfo().isMyActive()){
				super.onBackPressed();
			}else{
				MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
				getMainActivity().selectItem(MainActivity.ITEM_HOME);
			}
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Collapsing the search item fires onMenuItemActionCollapse, which clears the filter and
		// rebinds the tab being left, since the new tab is not yet current here.
		if (mySearchView != null){
			MenuItemCompat.collapseActionView(myMenuItemFilter);
			myMenuItemFilter.collapseActionView();
		}
	}
	/**
	 * Adds to the picks every non-yaap person of the current tab's list (the filtered one while a
	 * filter is active) that is not already picked. For example 10 address-book contacts with 3
	 * yaap users and 2 already picked add 5, giving 7 picks. Only one of the three branches can
	 * match because the tags differ.
	 */
	protected void selectAllInvite(){
		List<Person> list = null;
		if (myCurrentTabSelected == TAG_TAB_AGENDA){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				list = MoneyUtils.getInstance().getAgendaListFiltered();
			}else{
				list = MoneyUtils.getInstance().getAgendaList();
			}
			if (list != null){
				for (Person person : list) {
					if (!person.isYaap()){
						if (!myListMultiplePick.contains(person)){
							myListMultiplePick.add(person);
						}
					}
				}
			}
				
		}
		if (myCurrentTabSelected == TAG_TAB_FB){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				list = MoneyUtils.getInstance().getFBListFiltered();
			}else{
				list = MoneyUtils.getInstance().getFacebookListProcessed();
			}
			if (list != null){
				for (Person person : list) {
					if (!person.isYaap()){
						if (!myListMultiplePick.contains(person)){
							myListMultiplePick.add(person);
						}
					}
				}
			}
		}
		
		if (myCurrentTabSelected == TAG_TAB_TW){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				list = MoneyUtils.getInstance().getTWListFiltered();
			}else{
				list = MoneyUtils.getInstance().getTwitterListProcessed();
			}
			if (list != null){
				for (Person person : list) {
					if (!person.isYaap()){
						if (!myListMultiplePick.contains(person)){
							myListMultiplePick.add(person);
						}
					}
				}
			}
		}

		// The handler refresh redraws the checkboxes; the text update recounts the picks for the
		// button.
		myHandler.sendEmptyMessage(WHAT_SELECT_OR_UNSELECT_ALL);
		updateMultiplePickNoYaapTexts();
	}
	/**
	 * Removes only the current tab's non-yaap people from the picks; picks from other tabs remain.
	 */
	protected void unselectAllInvite(){
		List<Person> list = null;
		if (myCurrentTabSelected == TAG_TAB_AGENDA){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				list = MoneyUtils.getInstance().getAgendaListFiltered();
			}else{
				list = MoneyUtils.getInstance().getAgendaList();
			}
			if (list != null){
				for (Person person : list) {
					if (!person.isYaap()){
						myListMultiplePick.remove(person);
					}
				}
			}
		}
		if (myCurrentTabSelected == TAG_TAB_FB){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				list = MoneyUtils.getInstance().getFBListFiltered();
			}else{
				list = MoneyUtils.getInstance().getFacebookListProcessed();
			}
			if (list != null){
				for (Person person : list) {
					if (!person.isYaap()){
						myListMultiplePick.remove(person);
					}
				}
			}
		}
		if (myCurrentTabSelected == TAG_TAB_TW){
			if (MoneyUtils.getInstance().isContactFilterActive()){
				list = MoneyUtils.getInstance().getTWListFiltered();
			}else{
				list = MoneyUtils.getInstance().getTwitterListProcessed();
			}
			if (list != null){
				for (Person person : list) {
					if (!person.isYaap()){
						myListMultiplePick.remove(person);
					}
				}
			}
		}

		myHandler.sendEmptyMessage(WHAT_SELECT_OR_UNSELECT_ALL);
		updateMultiplePickNoYaapTexts();
	}
	/**
	 * With MGM active, the counter shows picks times the host amount, e.g. 3 picks with host
	 * amount "5" show 15. It is INVISIBLE at zero, keeping its layout space, and OK is enabled
	 * only with picks. Integer.parseInt throws NumberFormatException for a host amount that is not
	 * an integer. The button label shows the pick count whenever there are picks.
	 */
	private void updateMultiplePickNoYaapTexts(){
		if (MoneyUtils.getInstance().getUserInfo().getMGMInfo() != null && MoneyUtils.getInstance().getUserInfo().getMGMInfo().isMyActive()){
			myTextViewSelecciona.setText(getString(R.string.fragment_mgm_contacts, myListMultiplePick.size() * Integer.parseInt(MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount())));
			if (myListMultiplePick.size() > 0){
				myTextViewSelecciona.setVisibility(View.VISIBLE);
			}else{
				myTextViewSelecciona.setVisibility(View.INVISIBLE);
			}
			myButtonOk.setEnabled(myListMultiplePick.size() > 0);
		}
		if (myListMultiplePick.size() > 0){
			myButtonOk.setText(getString(R.string.fragment_mgm_contacts_ok,myListMultiplePick.size()));
		}else{
			myButtonOk.setText(getString(R.string.fragment_mgm_invitar_amigos));
		}
	}
	/**
	 * Base for the four tab adapters. In no-data mode it reports one row and draws a loading row.
	 * Otherwise it maps positions to Person objects and draws them with three view types: 0
	 * loading, 1 contact, 2 Twitter load-more button. getView ignores convertView and inflates a
	 * new row on each call.
	 */
	abstract class ContactAdapter extends BaseAdapter{
		/**
		 * Starts in no-data mode; the constructor clears it only for a non-empty list, so a null
		 * or empty list shows the loading row.
		 */
		boolean myNodata = true;
		public ContactAdapter(List<Person> aQueue){

			myAdapterList = aQueue;
			if (myAdapterList == null){
				myAdapterList = new ArrayList<Person>();
			}else if (myAdapterList.size() > 0){
				setNoData(false);
			}
		}

		public boolean isData(){
			return !myNodata;
		}
		
		public void setNoData(boolean b){
			myNodata = b;
		}
		
		public List<Person> getList(){
			return myAdapterList;
		}

		/**
		 * Any non-null list, even an empty one, leaves no-data mode and shows zero rows; null
		 * returns to the loading row.
		 */
		public void setList(List<Person> aQueue){
			myAdapterList = aQueue;
			if (aQueue != null){
				setNoData(false);
			}else{
				setNoData(true);
			}
		}
		
		@Override
		public int getCount() {
			int retorno = 0;
			if (myNodata){
				retorno = 1;
			}else if (myAdapterList != null){
				retorno = myAdapterList.size();
			}
			return retorno;
		}

		@Override
		public Object getItem(int position) {
			Object retorno = null;
			if (!myNodata){
				retorno = myAdapterList.get(position);
			}
			return retorno;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns: 0, 1 and 2.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The ternary binds after the && chain. In no-data mode this is 0. It is 2 only for
			// the Twitter adapter's last position above 0 while not loading all contacts and
			// Twitter is blocked; every other row is 1. For example, 20 Twitter contacts under
			// those conditions make position 19 a load-more button instead of the twentieth
			// person.
			return (myNodata ? 0 : (this == myAdapterTwitter && position > 0 && position == myAdapterTwitter.getCount() - 1) && !MoneyUtils.getInstance().isTwitterLoadAllContacts() && MoneyUtils.getInstance().isTwitterBlocked() ? 2 : 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		List<Person> myAdapterList;
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = null;
			
			if (myNodata){
				// Twitter's loading row adds the number of contacts loaded so far in parentheses,
				// e.g. "(42)"; the yaap adapter keeps the layout's own text.
				row =  getActivity().getLayoutInflater().inflate(R.layout.item_list_contacts_loading, parent, false);

				if (this == myAdapterTwitter){
					((TextView)row.findViewById(R.id.textViewCargando)).setText(getString(R.string.fragment_contacts_cargando_datos) + "(" + MoneyUtils.getInstance().getCountTWLoaded() + ")");
				}else if (this == myAdapterAgenda){
					((TextView)row.findViewById(R.id.textViewCargando)).setText(getString(R.string.fragment_contacts_cargando_datos));
				}else if (this == myAdapterFacebook){
					((TextView)row.findViewById(R.id.textViewCargando)).setText(getString(R.string.fragment_contacts_cargando_datos));
				}

			}else{
				final int viewType = this.getItemViewType(position);
				final Person contact = (Person)getItem(position);
				if (viewType == 1 && contact != null){
					if (row == null && contact != null){
						// A missing extension is set to PERSON on the shared Person object itself,
						// so later clicks find a non-null extension.
						if (contact.getExtension() == null){
							contact.setExtension(Person.EXTENSION.PERSON);
						}
						if (contact.getExtension() != null && contact.getExtension().equals(Person.EXTENSION.FOUNDATION_CATEGORY)){
							row = getActivity().getLayoutInflater().inflate(R.layout.item_list_contacts_foundation, parent, false);
							
							// The reorder button flips whether foundation categories sit above or
							// below the yaap contacts, which YaapContactAdapter.getItem reads.
							Button buttonDrag = (Button)row.findViewById(R.id.imageButtonReorder);
							buttonDrag.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									MoneyUtils.getInstance().setContactsFoundationUP(!MoneyUtils.getInstance().isContactsFoundationUP());
									myAdapterYaap.notifyDataSetChanged();
								}
							});
						}else{
							row = getActivity().getLayoutInflater().inflate(R.layout.item_list_contacts, parent, false);
							if (myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP && MoneyUtils.getInstance().getUserInfo().getMGMInfo() != null && MoneyUtils.getInstance().getUserInfo().getMGMInfo().isMyActive()){
								((CheckBox)row.findViewById(R.id.checkBoxSelected)).setButtonDrawable(R.drawable.contact_checkbox_invitar);
							}
							
						}
					}
	
					// The holder is cached in the row's tag; rows are inflated fresh above, so a
					// new holder is made each time.
					ViewHolder holder = (ViewHolder) row.getTag();
					if (holder==null){
						holder = new ViewHolder(row);
						row.setTag(holder);
					}
					String name= contact.getName();
					holder.setName(name);
					if (contact.isBlocked()){
						holder.myTextViewName.setTextColor(Color.GRAY);
					}
					if (contact.getImageSmall() != null){
						holder.setPortrait(contact.getImageSmall());
					}
					else
					{
						String texto = MoneyUtils.getInitials(contact);
						holder.setInitials(texto);
					}
					holder.setIsYaapContact(contact.getIdYaap() != null);
					// Checkboxes are active only in the two multi-pick modes, checked when the
					// contact is already among the picks.
					if (myModePicker == MODE_PICKER.PICK_SEVERAL || myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
						holder.setCheckBoxEnabled(true);
						holder.setChecked(myListMultiplePick.contains(contact));
					}else{
						holder.setCheckBoxEnabled(false);
					}
					final CheckBox chSelected = holder.getCheckBoxSelected();
					// Checking a contact adds it unless it is already picked. A blocked contact is
					// unchecked with a popup. An address-book non-yaap contact with more than one
					// email plus phone (e.g. one of each, 2) opens the chooser instead, and
					// onActivityResult adds the result. Outside invite mode a
					// requestContactSelected event is logged. Unchecking removes the contact.
					chSelected.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (chSelected.isChecked()){
								if (!myListMultiplePick.contains(contact)){
									if (!contact.isBlocked()){
										//Si el contacto de agenda tiene varios emails o teléfonos, se elige uno antes
										if (contact.getIdYaap() == null && contact.getType().equals(Person.TYPE.AGENDA)){
											int numeroFuentes = contact.getListEmail().size() + contact.getListPhoneNumber().size();
											if (numeroFuentes > 1){
												myCurrentRowSelected = position;
												elegirEmailOTelefono(contact);
												// Returning here skips the invite text update;
												// onActivityResult does it once the chooser answers.
												return;
											}
										}
										myListMultiplePick.add(contact);
										if (myModePicker != MODE_PICKER.PICK_SEVERAL_NO_YAAP){
											String aContactType = null;
											String screenName= "Request-selectContact-";
											String isYaap;
											if (contact.getIdYaap() != null){
												isYaap = "YES";
											}else{
												isYaap = "NO";
											}
											if (ContactAdapter.this == myAdapterYaap){
												aContactType = "Yaap";
												screenName += "yaap";
											}else if (ContactAdapter.this == myAdapterAgenda){
												aContactType = "AddressBook";
												screenName += "addressBook";
											}else if (ContactAdapter.this == myAdapterFacebook){
												aContactType = "Facebook";
												screenName += "faceBook";
											}else if (ContactAdapter.this == myAdapterTwitter){
												aContactType = "Twitter";
												screenName += "twitter";
											}
											MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.requestContactSelected, MoneyUtils.TAG_MANAGER_KEYS.contactType.name(), aContactType,MoneyUtils.TAG_MANAGER_KEYS.screenName.name(), screenName, MoneyUtils.TAG_MANAGER_KEYS.isYaap.name(), isYaap);
										}
									}else{
										chSelected.setChecked(false);
										MoneyUtils.getInstance().showPopup(getString(R.string.fragment_contacts_bloqueado), getActivity());
									}
								}
							}else{
								if (myListMultiplePick.contains(contact)){
									myListMultiplePick.remove(contact);
								}
							}
							if (myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
								updateMultiplePickNoYaapTexts();
							}
						}
					});
				}else if (viewType == 2){
					if (row == null){
						row = getActivity().getLayoutInflater().inflate(R.layout.item_list_contacts_twitter_button, parent, false);
					}
					// The load-more button calls onClickedLoadMore, which switches Twitter to
					// loading all contacts.
					row.findViewById(R.id.buttonLoad).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							FragmentContactos.this.onClickedLoadMore();
						}
					});
				}
				// In invite mode, rows for yaap users are replaced by the empty layout below, so
				// they are hidden but still counted by getCount.
				if (myModePicker == MODE_PICKER.PICK_SEVERAL_NO_YAAP){
					if (contact != null){
						if (contact.getIdYaap() != null){
							row = null;
						}
					}
				}
			}
			// Also catches a type-1 position whose item is null, so getView returns a view in
			// every case.
			if (row == null){
				row = getActivity().getLayoutInflater().inflate(R.layout.empty, parent, false);
			}
			return row;
		}
	}
	
	/**
	 * Adds foundation category rows to the yaap contacts except in PICK_SEVERAL. The category list
	 * is read from the singleton once, when the adapter is built. getCount adds the categories to
	 * the base count; in no-data mode that is 1 plus the category count, and each of those
	 * positions draws the loading row.
	 */
	class YaapContactAdapter extends ContactAdapter{

		List<String> myListCategorias = MoneyUtils.getInstance().getCategorias();
		public YaapContactAdapter(List<Person> aQueue){
			super(aQueue);
		}
		
		@Override
		public int getCount() {
			int retorno = super.getCount();
			if (myModePicker != MODE_PICKER.PICK_SEVERAL){
				retorno += myListCategorias.size();
			}
			return retorno;

		}
		
		@Override
		public Object getItem(int position) {
			Object retorno = null;
			if (!myNodata){
				if (myModePicker != MODE_PICKER.PICK_SEVERAL){
					// With categories up, positions below the category count are categories and
					// the rest map to contacts shifted by that count; otherwise contacts come
					// first. For example 3 contacts and 2 categories placed below give contacts at
					// 0 to 2 and categories at 3 and 4; placed above, position 2 is contact 0. A
					// new category Person is built on every call.
					if (MoneyUtils.getInstance().isContactsFoundationUP()){
						if (position < myListCategorias.size()){
							Person p = new Person();
							p.setExtension(Person.EXTENSION.FOUNDATION_CATEGORY);
							p.setImageSmall(getResources().getDrawable(R.drawable.ic_icono_ong));
							p.setName(myListCategorias.get(position));
							p.setType(Person.TYPE.VOID);
							retorno = p;
						}else{
							retorno = myAdapterList.get(position - myListCategorias.size());
						}
					}else{
						if (position >= myAdapterList.size()){
							Person p = new Person();
							p.setType(Person.TYPE.VOID);
							p.setImageSmall(getResources().getDrawable(R.drawable.ic_icono_ong));
							p.setExtension(Person.EXTENSION.FOUNDATION_CATEGORY);
							p.setName(myListCategorias.get(position - myAdapterList.size()));
							
							retorno = p;
						}else{
							retorno = myAdapterList.get(position);
						}
					}
				}else{
					retorno = myAdapterList.get(position);
				}
			}
			return retorno;
		}
	}
	
	/**
	 * Adds nothing to ContactAdapter; the code tells the tab adapters apart by comparing
	 * instances, e.g. this == myAdapterTwitter.
	 */
	class FacebookContactAdapter extends ContactAdapter{
		
		public FacebookContactAdapter(List<Person> aQueue){
			super(aQueue);
		}
		
	}
	class TwitterContactAdapter extends ContactAdapter{
		
		public TwitterContactAdapter(List<Person> aQueue){
			super(aQueue);
		}
		
	}
	
	class AgendaContactAdapter extends ContactAdapter{
			
			public AgendaContactAdapter(List<Person> aQueue){
				super(aQueue);
			}
			
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Restores the navigation mode saved in onResume and removes the tabs, so the next
		// onResume rebuilds them for the current mode.
		getActivity().getActionBar().setNavigationMode(myOldNavigationMode);
		if (getActivity().getActionBar().getTabCount() > 0){
			getActivity().getActionBar().removeAllTabs();
		}
		myListView.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-registers the four listeners removed in onStop, saves the current navigation mode and
		// switches to tabs except in invite mode. If there are no tabs it adds them in the mode's
		// order, tagged with the TAG_TAB values.
		if (checkSingletonStatus()){
	        MoneyUtils.getInstance().addFBListener(this);
	        MoneyUtils.getInstance().addYaapListener(this);
	        MoneyUtils.getInstance().addTWListener(this);
	        MoneyUtils.getInstance().addAgendaListener(this);

			Session.getActiveSession();
			
			ActionBar abar = getActivity().getActionBar();
			myOldNavigationMode = abar.getNavigationMode();
			abar.setTitle(R.string.fragment_contactos);
			
			if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
				abar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			}
			// Adding the first tab selects it and fires onTabSelected, which overwrites
			// myCurrentTabSelected; the value is saved here and restored after the tabs are added.
			int currentTab = myCurrentTabSelected;
			
			if (abar.getTabCount() == 0){
			ActionBar.Tab tab = null;
				if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_yaap);
					tab.setTag(TAG_TAB_YAAP);
					abar.addTab(tab);
				}

				if (!myModePicker.equals(MODE_PICKER.PICK_SEVERAL_NO_YAAP)){
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_facebook);
					tab.setTag(TAG_TAB_FB);
					abar.addTab(tab);
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_twitter);
					tab.setTag(TAG_TAB_TW);
					abar.addTab(tab);
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_agenda);
					tab.setTag(TAG_TAB_AGENDA);
					abar.addTab(tab);
				}else{
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_agenda);
					tab.setTag(TAG_TAB_AGENDA);
					abar.addTab(tab);
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_facebook);
					tab.setTag(TAG_TAB_FB);
					abar.addTab(tab);
					tab = abar.newTab().setTabListener(this);
					tab.setIcon(R.drawable.contactos_twitter);
					tab.setTag(TAG_TAB_TW);
					abar.addTab(tab);
				}
			}
	
			myCurrentTabSelected = currentTab;
			
			myListView.setVisibility(View.VISIBLE);
			
			myAdapterYaap.notifyDataSetChanged();
			myAdapterAgenda.notifyDataSetChanged();
			myAdapterFacebook.notifyDataSetChanged();
			myAdapterTwitter.notifyDataSetChanged();
			
			// Positions equal tags in both layouts, so the saved tag is used as a position; the
			// limit of 3 keeps out invite mode's yaap tag of 5.
			if (myCurrentTabSelected <= 3){
				abar.selectTab(abar.getTabAt(myCurrentTabSelected));
			}
			if (myCurrentRowSelected > 0){
				myListView.setSelection(myCurrentRowSelected);
			}
		}
	}

	@Override
	public void onDrawerOpened() {
		// An open drawer switches to standard navigation so the tabs are hidden; closing it brings
		// the tabs back.
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		myDrawerControllerOpen = true;
	}

	@Override
	public void onDrawerClosed(){
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		myDrawerControllerOpen = false;
	}

	/**
	 * While settling, the mode is set for the state the drawer is leaving toward, i.e. the
	 * opposite of the current flag; in the other states it matches the flag. For example, flag
	 * open and settling gives tabs.
	 */
	@Override
	public void onDrawerStateChanged(int newState) {
		if (getActivity() != null){
			if (getActivity().getActionBar() != null){
				if (newState == DrawerLayout.STATE_SETTLING){
					if (myDrawerControllerOpen){
						getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
					}else{
						getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					}
				}else{
					if (myDrawerControllerOpen){
						getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					}else{
						getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
					}
				}
			}else{
				System.out.println("el getAction es null???");
			}
		}else{
			System.out.println("el getActivity es null???");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Taps on the loading row are ignored because its adapter reports no data.
		if (((ContactAdapter)l.getAdapter()).isData()){
			ContactAdapter adapter = (ContactAdapter)l.getAdapter();
	
			myCurrentRowSelected = position;
			// Positions at or above the count are ignored.
			if (position < adapter.getCount()){
				Person contact = (Person)adapter.getItem(position);
				if (contact != null){
					// PICK_ONE: blocked contacts get a popup. Otherwise a sendContactSelected
					// event is logged, and then an address-book contact with several emails or
					// phones opens the chooser, a foundation category opens ActivityDetalleONG for
					// that category, and any other contact is returned at once. The multi-pick
					// modes do nothing here, since their checkboxes handle selection.
					if (myModePicker == MODE_PICKER.PICK_ONE){
						if (!contact.isBlocked()){
							String aContactType = null;
							String screenName = "Send-selectContact-";
							String isYaap;
							if (contact.getIdYaap() != null){
								isYaap = "YES";
							}else{
								isYaap = "NO";
							}
							if (adapter == myAdapterYaap){
								aContactType = "Yaap";
								screenName += "yaap";
							}else if (adapter == myAdapterAgenda){
								aContactType = "AddressBook";
								screenName += "addressBook";
							}else if (adapter == myAdapterFacebook){
								aContactType = "Facebook";
								screenName += "faceBook";
							}else if (adapter == myAdapterTwitter){
								aContactType = "Twitter";
								screenName += "twitter";
							}
							MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.sendContactSelected, MoneyUtils.TAG_MANAGER_KEYS.contactType.name(), aContactType,MoneyUtils.TAG_MANAGER_KEYS.screenName.name(), screenName, MoneyUtils.TAG_MANAGER_KEYS.isYaap.name(), isYaap);
							//Contacto de agenda con varios emails o teléfonos: hay que elegir uno
							if (contact.getIdYaap() == null && contact.getType().equals(Person.TYPE.AGENDA) && contact.getListEmail().size() + contact.getListPhoneNumber().size() > 1){
								elegirEmailOTelefono(contact);
							}else if (contact.getExtension().equals(Person.EXTENSION.FOUNDATION_CATEGORY)){
								Intent i = new Intent(getActivity(), ActivityDetalleONG.class);
								i.putExtra("EXTRA_CATEGORY", contact.getName());
								startActivityForResult(i, RESULT_PICK_FOUNDATION);
							}else{
								Intent i = new Intent();
								i.putExtra(RET_CONTACT, contact);
								setResult(Activity.RESULT_OK, i);
								super.onBackPressed();
							}
						}else{
							MoneyUtils.getInstance().showPopup(getString(R.string.fragment_contacts_bloqueado), getActivity());
						}
					}else if (myModePicker == MODE_PICKER.ONLY_VIEW){
						// ONLY_VIEW: category rows open the foundation screen and contacts open
						// the detail screen. Both use RESULT_CONTACT_DETAILS so onActivityResult
						// refreshes the lists afterwards.
						if (contact.getExtension().equals(Person.EXTENSION.FOUNDATION_CATEGORY)){
							Intent intent = new Intent(getActivity(),ActivityDetalleONG.class);
							intent.putExtra("EXTRA_CATEGORY", contact.getName());
							startActivityForResult(intent,RESULT_CONTACT_DETAILS);
						}else{
							Intent i = new Intent(getActivity(),ActivityDetalleContacto.class);
							MoneyUtils.getInstance().setContactSelected(contact);
							startActivityForResult(i,RESULT_CONTACT_DETAILS);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The chooser receives the contact as EXTRA_CONTACT and sends its choice back under the same
	 * key to the RESULT_CONTACT_CHOOSE_EMAIL_PHONE branch of onActivityResult.
	 */
	protected void elegirEmailOTelefono(Person contact){
		Intent intent = new Intent(getActivity(),ActivityContactElegirEmailTelefono.class);
		intent.putExtra("EXTRA_CONTACT", contact);
		startActivityForResult(intent,RESULT_CONTACT_CHOOSE_EMAIL_PHONE);
	}
	@Override
	public void onFBUserInfo() {
	}
	/**
	 * The source callbacks below only post what-codes; the list and view work happens when
	 * myHandler handles them.
	 */
	@Override
	public void onFBListDownloaded() {
		myHandler.sendEmptyMessage(FragmentContactos.WHAT_FB_LIST_DOWNLOADED);
	}
	
	@Override
	public void onFBPhotosDownloaded() {
		myHandler.sendEmptyMessage(FragmentContactos.WHAT_FB_PHOTOS_DOWNLOADED);
	}
	@Override
	public void loaded() {
		myHandler.sendEmptyMessage(WHAT_LOCAL_AGENDA_READY);
	}
	
	@Override
	public void onFBUserCancelledLogin(Exception ex) {
		Message message = new Message();
		message.what = WHAT_FB_ERROR;
		message.obj = ex;
		// The flag is set before the message is posted, so the next Facebook tab selection shows
		// the cancelled popup instead of the connect dialog.
		myFBUserCancelled = true;
		myHandler.sendMessage(message);
	}
	@Override
	public void onFBFacebookException(Exception ex) {
		Message message = new Message();
		message.what = WHAT_FB_ERROR;
		message.obj = ex;
		myHandler.sendMessage(message);
	}
	
	@Override
	public void onFBOnePhotoDownloaded() {
		myHandler.sendEmptyMessage(WHAT_FB_ONE_PHOTO_DOWNLOADED);
	}

	@Override
	public void onTWError() {
		// WHAT_TW_ERROR has no branch of its own in the handler and ends at showErrorComm.
		myHandler.sendEmptyMessage(WHAT_TW_ERROR);
	}

	@Override
	public void onTWListDownloaded() {
		myHandler.sendEmptyMessage(WHAT_TW_LIST_DOWNLOADED);
	}
	@Override
	public void onTWPhotosDownloaded() {
		myHandler.sendEmptyMessage(WHAT_TW_PHOTOS_DOWNLOADED);
	}

	@Override
	public void onTWOnePhotoDownloaded() {
		myHandler.sendEmptyMessage(WHAT_TW_PHOTO_DOWNLOADED);
	}
	
	@Override
	public void onTWNewPersonAdded(Person aPerson) {
		Message message = new Message();
		message.what = WHAT_TW_PERSON_ADDED;
		message.obj = aPerson;
		myHandler.sendMessage(message);
	}

	/**
	 * Switches Twitter to loading all contacts, so getItemViewType stops returning the button
	 * type. It resets the singleton list to empty and starts a refresh. Calling onTWListDownloaded
	 * directly then binds that empty list and hides the spinner right away.
	 */
	protected void onClickedLoadMore(){
		MoneyUtils.getInstance().setTwitterLoadAllContacts(true);
		MoneyUtils.getInstance().setTwitterListProcessed(new ArrayList<Person>());
		MoneyUtils.getInstance().refreshTWList();
		onTWListDownloaded();
	}

	@Override
	public void onTWClearList() {
		myHandler.sendEmptyMessage(WHAT_TW_CLEAR_LIST);
	}

	@Override
	public void onYaapNewPersonAdded(Person aPerson) {
		Message message = new Message();
		message.what = WHAT_YAAP_PERSON_ADDED;
		// The handler uses only the what-code, so a null person still triggers the yaap refresh.
		if (aPerson != null){
			message.obj = aPerson;
		}
		myHandler.sendMessage(message);
		
	}

	@Override
	public void onYaapPhotoDownloaded() {
		myHandler.sendEmptyMessage(WHAT_YAAP_PERSON_PHOTO_DOWNLOADED);
	}


}
