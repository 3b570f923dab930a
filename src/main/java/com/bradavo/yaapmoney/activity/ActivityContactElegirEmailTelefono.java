/*
 * Lets the user pick one email address or phone number of a contact passed as the Person in
 * EXTRA_CONTACT. Each list shows one kind of value. A tap writes the chosen value and its kind,
 * "EMAIL" or "PHONE", into that Person and returns it under the same extra key with RESULT_OK.
 * Back returns RESULT_CANCELED with no data.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

public class ActivityContactElegirEmailTelefono extends AbstractActivity {

	public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

	TextView myTextViewNombre;
	TextView myTextViewApellido;
	ImageViewRounded myImageViewContact;

	private ListView myListViewEmail;
	private ListView myListViewTelefono;

	Person myContact;
	private ArrayAdapter<String> listAdapterEmail;

	private ArrayAdapter<String> listAdapterTelefono;

	protected Response.NextToken myNextToken;
	protected Response.Txn[] myTxHistory;
	protected Response.Txn[] myTxHistoryFiltered;

	@Override
	protected void onResume() {
		super.onResume();
		if (!checkSingletonStatus())
			return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus())
			return;

		setContentView(R.layout.contacto_elegir_email_telefono);

		myTextViewNombre = (TextView) findViewById(R.id.textViewNombre);
		myTextViewApellido = (TextView) findViewById(R.id.textViewApellido);
		myListViewEmail = (ListView) findViewById(R.id.listEmail);
		myListViewTelefono = (ListView) findViewById(R.id.listTelefono);

		// Without the extra, myContact stays null, so neither list gets an adapter and the screen
		// shows only its layout.
		if (getIntent().hasExtra(EXTRA_CONTACT)) {
			myContact = (Person) getIntent().getSerializableExtra(EXTRA_CONTACT);
			setTitle(MoneyUtils.getNameFromPerson(myContact));			
		}
		
		myImageViewContact = (ImageViewRounded)findViewById(R.id.imageViewOrigen);

		if (myContact != null) {

			// With no large image, the rounded view is removed rather than left empty.
			if (myContact.getImageBig() != null) {
				myImageViewContact.setImageDrawable(myContact.getImageBig());
			} else {
				myImageViewContact.setVisibility(View.GONE);
			}

			if (MoneyUtils.filledString(myContact.getName())) {
				myTextViewNombre.setText(myContact.getName());
			}
			// Middle and last names are joined with a leading space, so a contact with only a last
			// name "Last" shows " Last"; with neither, the field is empty.
			String apellidos = "";
			if (MoneyUtils.filledString(myContact.getMiddleName())) {
				apellidos = myContact.getMiddleName();
			}
			if (MoneyUtils.filledString(myContact.getLastName())) {
				apellidos = apellidos + " " + myContact.getLastName();
			}
			
			myTextViewApellido.setText(apellidos);

			// Both lists use the same row layout, whose TextView with id textView is read back by
			// the click listeners.
			listAdapterEmail = new ArrayAdapter<String>(this,
					R.layout.row_elegir_contacto_email_telefono,
					myContact.getListEmail());
			myListViewEmail.setAdapter(listAdapterEmail);

			listAdapterTelefono = new ArrayAdapter<String>(this,
					R.layout.row_elegir_contacto_email_telefono,
					myContact.getListPhoneNumber());
			myListViewTelefono.setAdapter(listAdapterTelefono);			
			
			myListViewEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The value is taken from the tapped row's displayed text, not by position, so
					// the returned string is exactly what the user saw.
					String emailSelected = ((TextView)view.findViewById(R.id.textView)).getText().toString();
					myContact.setEmailOrPhoneChoosenToSendNoYaap(emailSelected);
					myContact.setTypeEmailOrPhoneChoosenToSendNoYaap("EMAIL");

					Intent i = new Intent();
					i.putExtra(EXTRA_CONTACT, myContact);
					
					setResult(RESULT_OK, i);
					finish();
				}
			});
			
			myListViewTelefono.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String phoneSelected = ((TextView)view.findViewById(R.id.textView)).getText().toString();
					// Phone numbers go through removeAreaCodeAndSpaces before being stored, while
					// emails are stored as shown.
					phoneSelected = MoneyUtils.removeAreaCodeAndSpaces(phoneSelected);
					myContact.setEmailOrPhoneChoosenToSendNoYaap(phoneSelected);
					myContact.setTypeEmailOrPhoneChoosenToSendNoYaap("PHONE");

					Intent i = new Intent();
					i.putExtra(EXTRA_CONTACT, myContact);
					
					setResult(RESULT_OK, i);
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// The cancel result is set before super, so the caller receives it together with no data
		// intent.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
