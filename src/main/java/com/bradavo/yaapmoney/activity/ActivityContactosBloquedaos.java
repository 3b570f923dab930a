/*
 * Shows the blocked-user list and lets the user block or unblock others through the server. A
 * BaseAdapter puts an add row at position 0 and one row per entry of MoneyUtils' blocked-user
 * array after it. Tapping any row opens ActivityYaapUserPicker, and the id it returns is sent to
 * blockYaapContact. The unblock button gathers the checked visible rows into a queue; unblock()
 * sends one entry, and the shared Handler removes each answered entry and sends the next. Both
 * request kinds reply to the same Handler, which tells them apart by arg1.
 */
package com.bradavo.yaapmoney.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.comm.Response.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivityContactosBloquedaos extends AbstractListActivity
{
	/**
	 * Request code for the picker. It shares the value 0 with WHAT_BLOCK_USER, but the two are
	 * matched in different places: onActivityResult for this one, the Handler's arg1 for the
	 * other.
	 */
	protected static final int ACTIVITY_RESULT_ADD_USERS = 0;
	protected static final int WHAT_BLOCK_USER = 0;
	protected static final int WHAT_UNBLOCK_USER = 1;
	/**
	 * Queue of contacts still to unblock. onDesbloquear fills it, and unblock() with the Handler
	 * drains it head first.
	 */
	protected List<ContactInfo> myListUsersToUnblock = new ArrayList<Response.ContactInfo>();
	/**
	 * Queue head whose unblock request is in flight; the Handler removes it from the queue when
	 * the 1000 reply arrives.
	 */
	protected ContactInfo myCurrentUserUnblocking;

	protected String getScreenName()
	{
		return "Profile-ListBlockedUsers";
	}

	/**
	 * Receives replies for both request kinds after the generic MoneyUtils processing. arg1
	 * carries the WHAT_ code passed when the request was sent, and msg.obj is read as a Response
	 * only in the 1000 branch.
	 */
	protected Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityContactosBloquedaos.this);
			if (msg.what == 1000)
			{
				if (msg.arg1 == WHAT_BLOCK_USER)
				{
					MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AcceptBlock", true, msg);
					MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AddNewBlockedUser ", true, msg);
					// Refreshes the shared user data before notifyDataSetChanged, so that getCount
					// and getItem read the updated blocked array.
					MoneyUtils.getInstance().processUserInfo((Response) msg.obj); 
					((ContactosSeleccionadosAdapter)getListAdapter()).notifyDataSetChanged();
				}
				else if (msg.arg1 == WHAT_UNBLOCK_USER)
				{
					MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "UnblockUser", true, msg);
					MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
					((ContactosSeleccionadosAdapter)getListAdapter()).notifyDataSetChanged();
					// Removing the answered head before calling unblock() makes that call send the
					// following entry. For example, a queue [A, B, C] sends A, then B, then C, and
					// stops once the queue is empty.
					myListUsersToUnblock.remove(myCurrentUserUnblocking);
					unblock();
				}
			}
			else if (msg.what == 1001)
			{
				if (msg.arg1 == WHAT_BLOCK_USER)
				{
					MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AddNewBlockedUser ", false, msg);
					MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AcceptBlock", false, msg);
				}
				else if (msg.arg1 == WHAT_UNBLOCK_USER)
				{
					MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "UnblockUser", false, msg);
				}
				// This branch only logs and shows the error; the queue is not advanced, so any
				// remaining unblock entries are not sent.
				MoneyUtils.getInstance().showErrorComm(msg, ActivityContactosBloquedaos.this);
			}
		}
	};

	/**
	 * Position 0 is the add row and maps to no contact; position p > 0 maps to blocked-array index
	 * p - 1, so three blocked users give a count of 4.
	 */
	class ContactosSeleccionadosAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return MoneyUtils.getInstance().getListBlockedUsers().length + 1;
		}

		@Override
		public Object getItem(int position)
		{
			Object retorno = null;
			if (position > 0)
			{
				retorno = MoneyUtils.getInstance().getListBlockedUsers()[position - 1];
			}
			return retorno;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row;
			// convertView is not reused, so every call inflates a fresh row.
			if (position == 0)
			{
				row = getLayoutInflater().inflate(R.layout.item_list_contacts_add, parent, false);
				ImageView iv = (ImageView) row.findViewById(R.id.imageViewAdd);
				iv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onAddUser();
					}
				});
			}
			else
			{
				row = getLayoutInflater().inflate(R.layout.item_list_contacts, parent, false);
				ViewHolder holder = (ViewHolder) row.getTag();
				if (holder == null)
				{
					// The holder is stored as the row's tag, and onDesbloquear finds checked rows
					// only through this tag.
					holder = new ViewHolder(row);
					row.setTag(holder);
				}
				Person contact = MoneyUtils.getInstance().getYaapUser(
						((ContactInfo) getItem(position)).getContactCode());
				if (contact != null)
				{
					holder.setName(contact.getName());
					if (contact.getImageSmall() != null)
					{
						holder.setPortrait(contact.getImageSmall());
					}
					else
					{
						holder.setInitials(MoneyUtils.getInitials(contact));
					}
					holder.setIsYaapContact(contact.getIdYaap() != null);
					holder.getCheckBoxSelected();
					holder.getCheckBoxSelected().setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
						}
					});
				}
				else
				{
					// A code with no known user gets the empty layout, which carries no
					// ViewHolder, so that row can never be picked for unblocking.
					row = getLayoutInflater().inflate(R.layout.empty, parent, false);
				}
			}
			return row;
		}
	}

	private void onAddUser()
	{
		MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "AddNewBlockedUser");
		startActivityForResult(new Intent(this, ActivityYaapUserPicker.class), ACTIVITY_RESULT_ADD_USERS);
	}

	/**
	 * Every row tap opens the picker, not only a tap on the add row.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		onAddUser();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactos_bloqueados);
		MoneyUtils.getInstance().pushEventOpenScreen("Profile-ListBlockedUsers");
		setListAdapter(new ContactosSeleccionadosAdapter());
		Button button = (Button) findViewById(R.id.buttonDesbloquear);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDesbloquear();
			}
		});
		overridePendingTransition(R.anim.nextin, R.anim.nextout);
	}

	private void onDesbloquear()
	{
		MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "UnblockUser");
		myListUsersToUnblock.clear();
		// The "add" row carries no ViewHolder. Only rows currently laid out as list children are
		// examined, each at its adapter position.
		for (int i = 0; i < getListView().getChildCount(); i++)
		{
			View v = getListView().getChildAt(i);
			if (v.getTag() != null)
			{
				if (v.getTag() instanceof ViewHolder)
				{
					ViewHolder vh = (ViewHolder) v.getTag();
					if (vh.isChecked())
					{
						// Child index i counts from the first visible row. For example, first
						// visible position 3 and child 1 give adapter position 4, which is
						// blocked-array index 3.
						ContactInfo ci = (ContactInfo) getListAdapter().getItem(getListView().getFirstVisiblePosition() + i);
						if (ci != null)
						{
							myListUsersToUnblock.add(ci);
						}
					}
				}
			}
		}
		unblock();
	}

	/**
	 * Sends only the queue head; the remaining entries are sent from the Handler one by one as
	 * each reply arrives.
	 */
	private void unblock()
	{
		if (myListUsersToUnblock.size() > 0)
		{
			myCurrentUserUnblocking = myListUsersToUnblock.get(0);
			if (myCurrentUserUnblocking != null)
			{
				MoneyUtils.getInstance().getCommMgr()
						.unBlockYaapContact(myCurrentUserUnblocking.getContactCode(), myHandler, WHAT_UNBLOCK_USER, this, null);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Returns RESULT_OK on every back press, whether or not anything changed.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The picker's id arrives under EXTRA_ID_YAAP. Only a filled id triggers a block request,
		// and its reply returns to myHandler with arg1 WHAT_BLOCK_USER.
		if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_ADD_USERS)
		{
			if (data.hasExtra("EXTRA_ID_YAAP"))
			{
				String idYaap = data.getStringExtra("EXTRA_ID_YAAP");
				if (MoneyUtils.filledString(idYaap))
				{
					MoneyUtils.getInstance().getCommMgr().blockYaapContact(idYaap, myHandler, WHAT_BLOCK_USER, this, null);
				}
			}
		}
	}
}
