/*
 * Contact picker variant with Facebook, Twitter and address-book tabs in the action bar. onResume
 * registers this fragment with four source listeners, switches the bar to tab navigation, builds
 * the three tabs once, then refreshes all four adapters and restores the saved tab and row.
 * updateTabIcon swaps each tab's icon for its selected version.
 */
package com.bradavo.yaapmoney.activity;

import android.app.ActionBar;
import android.view.View;

import com.facebook.Session;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

public class FragmentContactsMGM extends FragmentContactos
{
	public static final int TAG_TAB_YAAP = -1;
	
	@Override
	protected void updateTabIcon(int aSelected)
    {
    	ActionBar ab = getActivity().getActionBar();
    	
    	// Each TAG_TAB value is used as a tab position, and the count check skips tabs not yet
    	// added, so a call before the tabs exist changes nothing.
    	if (ab.getTabCount() > TAG_TAB_FB)
			ab.getTabAt(FragmentContactsMGM.TAG_TAB_FB).setIcon(aSelected == FragmentContactsMGM.TAG_TAB_FB ? R.drawable.contactos_facebook_seleccionado : R.drawable.contactos_facebook);    	
    	if (ab.getTabCount() > TAG_TAB_TW)
			ab.getTabAt(FragmentContactsMGM.TAG_TAB_TW).setIcon(aSelected == FragmentContactsMGM.TAG_TAB_TW ? R.drawable.contactos_twitter_seleccionado : R.drawable.contactos_twitter);    	
		if (ab.getTabCount() > TAG_TAB_AGENDA)
			ab.getTabAt(FragmentContactsMGM.TAG_TAB_AGENDA).setIcon(aSelected == FragmentContactsMGM.TAG_TAB_AGENDA ? R.drawable.contactos_agenda_seleccionado : R.drawable.contactos_agenda);
    }
	

	@Override
	public void onResume() 
	{
		super.onResume();
        if (checkSingletonStatus())
        {
    		MoneyUtils.getInstance().addFBListener(this);
    		MoneyUtils.getInstance().addYaapListener(this);
    		MoneyUtils.getInstance().addTWListener(this);
    		MoneyUtils.getInstance().addAgendaListener(this);

	        Session.getActiveSession();
	
			// Obtenemos el action a utilizar
			final ActionBar abar = getActivity().getActionBar();

			// Guardamos el modo antiguo de navegacion
			myOldNavigationMode = abar.getNavigationMode();
			abar.setTitle(R.string.fragment_contactos);
			abar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			
			// addTab on an empty bar selects the first tab and fires the tab listener, so the
			// saved tab index is kept here and put back after the tabs are built.
			int currentTab = myCurrentTabSelected;
			// Tabs are created only when the bar has none, so repeated resumes do not add
			// duplicates.
			if (abar.getTabCount() == 0)
			{
				ActionBar.Tab tab1 = abar.newTab().setTabListener(this);
				tab1.setIcon(R.drawable.contactos_facebook);
				tab1.setTag(FragmentContactsMGM.TAG_TAB_FB);
				abar.addTab(tab1);
				
				ActionBar.Tab tab2 = abar.newTab().setTabListener(this);
				tab2.setIcon(R.drawable.contactos_twitter);
				tab2.setTag(FragmentContactsMGM.TAG_TAB_TW);
				abar.addTab(tab2);
				
				ActionBar.Tab tab4 = abar.newTab().setTabListener(this);
				tab4.setIcon(R.drawable.contactos_agenda);
				tab4.setTag(FragmentContactsMGM.TAG_TAB_AGENDA);
				abar.addTab(tab4);
			}
			myCurrentTabSelected = currentTab;
			myListView.setVisibility(View.VISIBLE);
			myAdapterYaap.notifyDataSetChanged();
			myAdapterAgenda.notifyDataSetChanged();
			myAdapterFacebook.notifyDataSetChanged();
			myAdapterTwitter.notifyDataSetChanged();

			// Reselecting the stored tab fires the listener for it; a saved row of 0 is skipped
			// below because the list already starts at the top.
			if (myCurrentTabSelected <= 3)
			{
				abar.selectTab(abar.getTabAt(myCurrentTabSelected));
			}
			if (myCurrentRowSelected > 0)
				myListView.setSelection(myCurrentRowSelected);
        }
	}		
}
