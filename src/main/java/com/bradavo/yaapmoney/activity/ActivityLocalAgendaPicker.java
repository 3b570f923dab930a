/*
 * Shows the address-book contacts held by the MoneyUtils singleton as a searchable list and
 * returns the one the user taps. onCreate binds the adapter to the full agenda list. Each change
 * in the action-bar search view stores the query in MoneyUtils and calls filter, which points the
 * adapter at either the filtered list or the full list. Tapping a row records the contact through
 * setContactSelected and finishes with RESULT_OK and an empty intent, so callers read the choice
 * from the singleton, not the intent. Back finishes with RESULT_CANCELED.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;

import java.util.List;

public class ActivityLocalAgendaPicker extends AbstractListActivity {

    /**
     * Only the presence of this extra is checked: when it is set, the header text is replaced with
     * a fixed string whatever the extra holds.
     */
    public static final String EXTRA_DESCRIPCION = "EXTRA_DESCRIPCION";

    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

    SearchView mySearchView = null;

    MenuItem myMenuItemFilter = null;

    MenuItem myMenuItemRefresh;

    /**
     * Created once in onCreate and reused by filter, which swaps its backing list instead of
     * building a new adapter.
     */
    ContactosSeleccionadosAdapter myAdapter;

    /**
     * One name serves both the screen-open event and the contact-click event.
     */
    protected String getScreenName() {
        return "Registration-Induced-SelectContact";
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        boolean isValid = false;
        Intent i = null;

        // The click event is pushed before the item is checked, so it fires even when no contact
        // ends up being returned.
        MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "SelectContact");

        // The position indexes the adapter's current list, which after a search is the filtered
        // list, so row 0 of the filtered results maps to its first filtered contact.
        Person contact = (Person) ((ContactosSeleccionadosAdapter) getListAdapter()).getItem(position);
        if (contact != null) {
            i = new Intent();
            MoneyUtils.getInstance().setContactSelected(contact);

            isValid = true;
        }

        // A null entry goes through onBackPressed, which sets RESULT_CANCELED. Otherwise the
        // result intent carries no extras.
        if (!isValid) {
            this.onBackPressed();
        } else {
            setResult(RESULT_OK, i);
            ActivityLocalAgendaPicker.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda_user_picker);

        if (getIntent().hasExtra(EXTRA_DESCRIPCION)) {
            ((TextView) this.findViewById(R.id.TextViewDescription)).setText(getString(R.string.activity_registro_mejorado_a_quien));
        }

        this.getActionBar().setLogo(R.drawable.yaap_ab_logo);
        this.getActionBar().setIcon(R.drawable.yaap_solo_logo_busqueda);

        MoneyUtils.getInstance().pushEventOpenScreen(getScreenName());

        // The adapter keeps this list by reference and getCount calls size on it, so the agenda
        // list must be non-null at this point.
        myAdapter = new ContactosSeleccionadosAdapter(MoneyUtils.getInstance().getAgendaList());
        setListAdapter(myAdapter);
        this.overridePendingTransition(R.anim.nextin, R.anim.nextout);
    }

    @Override
    public void onBackPressed() {
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_contactos, menu);

        this.myMenuItemRefresh = menu.findItem(R.id.itemRefresh);
        // The refresh and MGM entries of the shared contacts menu are hidden here, leaving only
        // search.
        this.myMenuItemRefresh.setVisible(false);

        mySearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        myMenuItemFilter = menu.findItem(R.id.action_search);
        menu.findItem(R.id.itemMGM).setVisible(false);

        //Filtrado por el texto de búsqueda
        mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query must be stored in the singleton before filter runs, because filter
                // reads it back from there.
                MoneyUtils.getInstance().setContactsFilter(newText);
                ActivityLocalAgendaPicker.this.filter();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the search view's default handling, since
                // filtering already happens on each text change.
                return false;
            }
        });

        //Listener para el cierre de la búsqueda
        myMenuItemFilter.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //Al minimizar la búsqueda reseteamos
                MoneyUtils.getInstance().setContactsFilter("");
                // Runs after the filter is reset to an empty string, so the list is rebuilt for
                // the cleared query.
                filter();
                return true;
            }
        });
        return true;
    }

    protected void filter() {
        // When a filter is active but the agenda list is null or empty, nothing changes and the
        // adapter keeps the list it already has.
        if (MoneyUtils.getInstance().isContactFilterActive()) {
            if (MoneyUtils.getInstance().getAgendaList() != null && MoneyUtils.getInstance().getAgendaList().size() > 0) {
                // The filtered result is stored in the singleton as well as handed to the adapter.
                MoneyUtils.getInstance().setAgendaListFiltered(
                        MoneyUtils.getInstance().filter(MoneyUtils.getInstance().getAgendaList(),
                                MoneyUtils.getInstance().getContactsFilter()));
                myAdapter.setAdapterList(MoneyUtils.getInstance().getAgendaListFiltered());
                myAdapter.notifyDataSetChanged();
            }
        } else {
            myAdapter.setAdapterList(MoneyUtils.getInstance().getAgendaList());
            myAdapter.notifyDataSetChanged();
        }
    }

    //ADAPTADOR
    class ContactosSeleccionadosAdapter extends BaseAdapter {

        /**
         * Holds either the full or the filtered agenda list as assigned, not a copy.
         */
        List<Person> myAdapterList;

        public ContactosSeleccionadosAdapter(List<Person> aAdapterList) {
            this.myAdapterList = aAdapterList;
        }

        @Override
        public int getCount() {
            return myAdapterList.size();
        }

        @Override
        public Object getItem(int position) {
            return myAdapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so a contact's id changes when the list is filtered.
            return position;
        }

        @Override
        public View getView(int position, View vi, ViewGroup parent) {

            Person contact = (Person) getItem(position);
            // Null and blocked contacts still count in getCount but render as the empty layout at
            // the end of this method.
            if (contact != null && !contact.isBlocked()) {
                LayoutInflater inflater = getLayoutInflater();
                // A new row is inflated on every call and the recycled view vi is ignored, so its
                // tag starts empty and a fresh ViewHolder is attached each time.
                View row = inflater.inflate(R.layout.item_list_contacts, parent, false);

                ViewHolder holder = (ViewHolder) row.getTag();
                if (holder == null) {
                    holder = new ViewHolder(row);
                    row.setTag(holder);
                }

                contact = (Person) getItem(position);
                if (contact != null) {
                    //Datos del contacto
                    holder.setName(contact.getName());
                    //Foto de usuario YAAP

                    if (contact.getImageSmall() != null) {
                        // A small image takes priority, and initials are shown only when that
                        // image is null.
                        holder.setPortrait(contact.getImageSmall());
                    } else {
                        holder.setInitials(MoneyUtils.getInitials(contact));
                    }

                    // Any contact with a non-null YAAP id is marked as a YAAP user.
                    holder.setIsYaapContact(contact.getIdYaap() != null ? true : false);
                    // The selection checkbox is hidden and its listener does nothing; a choice is
                    // made by tapping the row.
                    holder.getCheckBoxSelected().setVisibility(View.GONE);

                    holder.getCheckBoxSelected().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });

                    return row;
                }
            }

            LayoutInflater inflater = getLayoutInflater();
            return inflater.inflate(R.layout.empty, parent, false);
        }

        public List<Person> getAdapterList() {
            return myAdapterList;
        }

        /**
         * Callers must follow this with notifyDataSetChanged, as filter does, for the list to
         * redraw.
         */
        public void setAdapterList(List<Person> myAdapterList) {
            this.myAdapterList = myAdapterList;
        }

    }
}
