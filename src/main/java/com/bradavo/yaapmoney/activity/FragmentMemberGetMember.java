/*
 * Shows the member-get-member invitation screen and leads the user into a contact picker.
 * onActivityCreated fills the texts from the user's MGM amounts, wires the start button and, when
 * the invitation is not active, queues an automatic jump. Both the button and the jump set the
 * current operation to INVITACION and start FragmentContactos for several non-Yaap contacts with
 * request code 0. When a result comes back, through onActivityResult or onResumeResult, the
 * operation returns to VOID and the main activity is told to select its home item.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.widgets.TextViewEx;

/**
 * Presentación de miembro 'member get member'.
 */
public class FragmentMemberGetMember extends AbstractFragment {

	/**
	 * Message code for the deferred jump to the contact picker.
	 */
	public static final int WHAT_JUMP_TO_CONTACTS = 0;

	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The message can arrive after the fragment has been detached; isAdded stops the
			// picker from starting with no activity.
			if (msg.what == WHAT_JUMP_TO_CONTACTS && isAdded()) {
				MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.INVITACION);
				Intent i = new Intent(getActivity(), FragmentContactos.class);
				// Same picker launch as the start button below.
				i.putExtra("EXTRA_MODE_PICKER", FragmentContactos.MODE_PICKER.PICK_SEVERAL_NO_YAAP);
				startFragmentForResult(new FragmentContactos(), 0, i);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The options menu is enabled even when checkSingletonStatus fails.
		setHasOptionsMenu(true);

		if (checkSingletonStatus()) {
			clearFragmentIntent();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (checkSingletonStatus()) {
			// A pending result on resume ends the flow. The operation goes back to VOID, the jump
			// to contacts that onActivityCreated queued again is dropped, and message 2 with arg1
			// set to 1 is sent to the main activity's handler.
			if (onResumeResult()) {
				MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
				myHandler.removeMessages(WHAT_JUMP_TO_CONTACTS);
				Message message = getMainActivity().getHandler().obtainMessage(MainActivity.WHAT_SELECT_ITEM, MainActivity.ITEM_HOME, -1);
				getMainActivity().getHandler().sendMessage(message);

			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mgm, container, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the campana and badge menu items on this screen.
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The amounts are compared as strings, ignoring case. Equal amounts use the texts with
		// only the host amount; different ones also pass the guest amount.
		if (MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount().equalsIgnoreCase(MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount())) {

			((TextView) getActivity().findViewById(R.id.textViewTeRegalamos)).setText(getString(R.string.fragment_mgm_titulo_iguales, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount()));
			((TextViewEx) getActivity().findViewById(R.id.textView1)).setText(getString(R.string.fragment_mgm_subtitulo_iguales, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount()), true);
		} else {
			((TextView) getActivity().findViewById(R.id.textViewTeRegalamos)).setText(getString(R.string.fragment_mgm_titulo_distintos, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount()));
			((TextViewEx) getActivity().findViewById(R.id.textView1)).setText(getString(R.string.fragment_mgm_subtitulo_distintos, MoneyUtils.getInstance().getUserInfo().getMGMInfo().getHostAmount(), MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount()), true);
		}

		// Screen name reported as opened; the button click below reuses it.
		MoneyUtils.getInstance().pushEventOpenScreen("Invite-presentation");

		((Button) getActivity().findViewById(R.id.buttonEmpezar)).setOnClickListener(new View.OnClickListener() {
			// Records the click with the label OK_ followed by the guest amount and a euro sign;
			// for an amount "5" the label is "OK_5€".
			public void onClick(View v) {
				// Perform action on click
				MoneyUtils.getInstance().pushEventButtonClick("Invite-presentation", "OK_" + MoneyUtils.getInstance().getUserInfo().getMGMInfo().getGuestAmount() + "€");
				MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.INVITACION);
				Intent i = new Intent(getActivity(), FragmentContactos.class);
				i.putExtra("EXTRA_MODE_PICKER", FragmentContactos.MODE_PICKER.PICK_SEVERAL_NO_YAAP);
				startFragmentForResult(new FragmentContactos(), 0, i);

			}
		});

		// The jump is posted rather than run here, so it starts after onActivityCreated returns,
		// and onResume can still remove it with removeMessages.
		if (!MoneyUtils.getInstance().getUserInfo().getMGMInfo().isMyActive()) {
			// Si la invitación no está activa, salto directamente a contactos.
			myHandler.sendEmptyMessage(WHAT_JUMP_TO_CONTACTS);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Same reset as in onResume: operation back to VOID and the home item selected through
		// message WHAT_SELECT_ITEM.
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.VOID);
		Message message = getMainActivity().getHandler().obtainMessage(MainActivity.WHAT_SELECT_ITEM, MainActivity.ITEM_HOME, -1);
		getMainActivity().getHandler().sendMessage(message);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

}
