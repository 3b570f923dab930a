/*
 * Shows three log streams (debug, server and BI) in one list view whose adapter is swapped by
 * action bar tabs. onResume copies the LogMgr queues into local lists while holding the LogMgr
 * instance's monitor, adds the tabs and registers this fragment as a log listener; onPause undoes
 * each of these steps. Listener callbacks do not touch the lists directly. They post messages to
 * per-stream handlers: what 0 appends an event and trims the list to LogMgr.MEM_QUEUE, and what 1
 * empties it. Each adapter reads its list by reference and shows the newest entry first.
 */
package com.bradavo.yaapmoney.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.ILogListener;
import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * Muestra los logs de depuración, de servidor y de BI en pestañas.
 */
public class FragmentLogs extends AbstractListFragment implements ActionBar.TabListener, ILogListener {

	/*
	 * Cola de logs.
	 */
	private ArrayList<LogMgr.LogEvent> myQueue = new ArrayList<LogMgr.LogEvent>();
	/**
	 * Local copies of LogMgr's server and BI queues; like myQueue, each backs exactly one
	 * LogAdapter.
	 */
	private ArrayList<LogMgr.LogEvent> myQueueServer = new ArrayList<LogMgr.LogEvent>();
	private ArrayList<LogMgr.LogEvent> myQueueBI = new ArrayList<LogMgr.LogEvent>();

	/*
	 * Adaptadores
	 */
	LogAdapter myAdapterDebug;
	/**
	 * The adapters hold the queue lists themselves, not copies, so changing a list and calling
	 * notifyDataSetChanged is all the list view needs to redraw.
	 */
	LogAdapter myAdapterServer;
	LogAdapter myAdapterBI;

	/*
	 * List view de debug.
	 */
	ListView myListViewDebug;
	
	/*
	 * Valor de navegation mode previo.
	 */
	protected int myOldNavigationMode;

	/*
	 * Gestor de eventos de la vista
	 */
	protected Handler myHandlerDebug = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The no-argument Handler runs on the looper of the thread that built the fragment, so
			// newEvent and cleared can be called from any thread while the list changes here.
			if (msg.what == 0) {
				// Hay nuevo log
				// 1. Añado al array.
				if (myQueue.size() == LogMgr.MEM_QUEUE) {
					// Drops the oldest entry before adding, so a full queue stays at MEM_QUEUE
					// items; for example, if MEM_QUEUE were 100, the 101st event first removes
					// index 0.
					myQueue.remove(0);
				}
				myQueue.add((LogMgr.LogEvent) msg.obj);
				// 2. Pido notificación.
				myAdapterDebug.notifyDataSetChanged();
				// 3. Scroll.
				myListViewDebug.setSelection(0);
			} else if (msg.what == 1) {
				// CLS.
				myQueue.clear();
				// 2. Pido notificación.
				myAdapterDebug.notifyDataSetChanged();
			}
		};
	};
	/**
	 * Same add, trim and clear steps as the debug handler, applied to the server queue; the scroll
	 * goes to the one list view that every tab shares.
	 */
	protected Handler myHandlerServer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Hay nuevo log
				// 1. Añado al array.
				if (myQueueServer.size() == LogMgr.MEM_QUEUE) {
					myQueueServer.remove(0);
				}
				myQueueServer.add((LogMgr.LogEvent) msg.obj);
				// 2. Pido notificación.
				myAdapterServer.notifyDataSetChanged();
				// 3. Scroll.
				myListViewDebug.setSelection(0);
			} else if (msg.what == 1) {
				// CLS.
				myQueueServer.clear();
				// 2. Pido notificación.
				myAdapterServer.notifyDataSetChanged();
			}
		};
	};
	/**
	 * Same pattern for the BI queue. Row 0 is the newest entry because LogAdapter reverses the
	 * order.
	 */
	protected Handler myHandlerBI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Hay nuevo log
				// 1. Añado al array.
				if (myQueueBI.size() == LogMgr.MEM_QUEUE) {
					myQueueBI.remove(0);
				}
				myQueueBI.add((LogMgr.LogEvent) msg.obj);
				// 2. Pido notificación.
				myAdapterBI.notifyDataSetChanged();
				// 3. Scroll.
				myListViewDebug.setSelection(0);
			} else if (msg.what == 1) {
				// CLS.
				myQueueBI.clear();
				// 2. Pido notificación.
				myAdapterBI.notifyDataSetChanged();
			}
		};
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the campana and badge menu items while the logs are shown.
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retorno = inflater.inflate(R.layout.list, container, false);

		// Locate list
		myListViewDebug = (ListView) retorno.findViewById(android.R.id.list);
		// Load adapter
		myAdapterDebug = new LogAdapter(myQueue);
		// The debug adapter is attached by default; the other two are built here so onTabSelected
		// can swap them in.
		myListViewDebug.setAdapter(myAdapterDebug);

		myAdapterServer = new LogAdapter(myQueueServer);
		myAdapterBI = new LogAdapter(myQueueBI);

		return retorno;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Menu, title and intent setup run only when checkSingletonStatus returns true.
		if (checkSingletonStatus()) {
			setHasOptionsMenu(true);
			getActivity().getActionBar().setTitle(R.string.activity_log_title);
			clearFragmentIntent();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Guards against a tab selection that arrives before onCreateView has built the list. Tags
		// are the boxed 0, 1 and 2 set in onResume, and equals compares their values.
		if (myListViewDebug != null) {
			if (tab.getTag().equals(new Integer(0))) {
				getListView().setAdapter(myAdapterDebug);
			} else if (tab.getTag().equals(new Integer(1))) {
				getListView().setAdapter(myAdapterServer);
			} else if (tab.getTag().equals(new Integer(2))) {
				getListView().setAdapter(myAdapterBI);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void newEvent(LogMgr.LogEvent aEvent) {
		// Sends message 0 carrying the event, so the debug queue changes only on the handler's
		// thread.
		android.os.Message message = myHandlerDebug.obtainMessage(0, aEvent);
		myHandlerDebug.sendMessage(message);
	}

	@Override
	public void cleared() {
		// A clear empties all three local queues, through message 1 to each handler.
		android.os.Message message = myHandlerDebug.obtainMessage(1, null);
		myHandlerDebug.sendMessage(message);
		message = myHandlerServer.obtainMessage(1, null);
		myHandlerServer.sendMessage(message);
		message = myHandlerBI.obtainMessage(1, null);
		myHandlerBI.sendMessage(message);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Restores the mode saved in onResume and the title hidden there, and removes the tabs,
		// so the next screen does not inherit them.
		getActivity().getActionBar().setNavigationMode(myOldNavigationMode);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		if(getActivity().getActionBar().getTabCount() > 0){
			getActivity().getActionBar().removeAllTabs();
		}
		// No events are received while paused; onResume shows the list again after it has
		// refreshed the copies.
		LogMgr.getInstance().removeLogListener(this);
		myListViewDebug.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkSingletonStatus()) {
			getActivity().getActionBar().setTitle(R.string.activity_log_title);
			// Saves the current mode so onPause can put it back when leaving tab navigation.
			myOldNavigationMode = getActivity().getActionBar().getNavigationMode();
			getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			getActivity().getActionBar().setDisplayShowTitleEnabled(false);
			// Tabs are added only when the bar has none. Adding the first tab makes it the
			// selected one, which calls onTabSelected with tag 0.
			if (getActivity().getActionBar().getTabCount() == 0) {
				ActionBar.Tab tab = getActivity().getActionBar().newTab().setText(getString(R.string.activity_logs_debug)).setTabListener(this);
				tab.setTag(0);
				getActivity().getActionBar().addTab(tab);
				tab = getActivity().getActionBar().newTab().setText(getString(R.string.activity_logs_server)).setTabListener(this);
				tab.setTag(1);
				getActivity().getActionBar().addTab(tab);
				tab = getActivity().getActionBar().newTab().setText("BI").setTabListener(this);
				tab.setTag(2);
				getActivity().getActionBar().addTab(tab);
			}
			// The three copies are made while holding the LogMgr instance's monitor. The listener
			// is registered only after them, so events go to the handlers once the lists are
			// refilled.
			synchronized (LogMgr.getInstance()) {
				// Copio los logs que ya tiene el gestor.
				myQueue.clear();
				myQueue.addAll(0, LogMgr.getInstance().getQueue());
				myQueueServer.clear();
				myQueueServer.addAll(0, LogMgr.getInstance().getQueueServer());
				myQueueBI.clear();
				myQueueBI.addAll(0, LogMgr.getInstance().getQueueBI());
			}
			LogMgr.getInstance().addLogListener(this);
			myListViewDebug.setVisibility(View.VISIBLE);
			myAdapterDebug.notifyDataSetChanged();
			myAdapterServer.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// menu_log supplies the itemClear and itemExport entries handled below.
		inflater.inflate(R.menu.menu_log, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.itemClear:
			// Clears LogMgr itself. The local queues are emptied only through the cleared
			// callback.
			clear();
			break;
		case R.id.itemExport:
			exportar();
			break;
		default:
			break;
		}
		// Every item, handled or not, falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	private void exportar() {
		// Export is handed to MoneyUtils together with the host activity.
		MoneyUtils.getInstance().export(getActivity());
	}


	/*
	 * Limpio el gestor de logs
	 */
	private void clear() {
		LogMgr.getInstance().clear();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Presents one queue list in reverse order, with each row colored by log level.
	 */
	class LogAdapter extends BaseAdapter {
		ArrayList<LogMgr.LogEvent> myAdapterQueue;

		public LogAdapter(ArrayList<LogMgr.LogEvent> aQueue) {
			myAdapterQueue = aQueue;
		}

		@Override
		public int getCount() {
			return myAdapterQueue.size();
		}

		// Devuelve los elementos en orden inverso: el más reciente primero.
		@Override
		public Object getItem(int position) {
			// Reverses the index so new events, which the handlers append at the end, come first;
			// with 3 items, position 0 reads index 2 and position 2 reads index 0.
			Object retorno = myAdapterQueue.get(myAdapterQueue.size() - position - 1);
			if (retorno == null) {
				int a = 0;
				int i = a + 1;
			}
			return retorno;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// Reuses convertView when the list supplies one and inflates row_log only
				// otherwise.
				row = getActivity().getLayoutInflater().inflate(R.layout.row_log, parent, false);
			}

			// Load it
			ViewHolder holder = (ViewHolder) row.getTag();
			// The holder is cached in the row's tag so the two findViewById lookups run once per
			// row view.
			if (holder == null) {
				holder = new ViewHolder(row);
				row.setTag(holder);
			}
			LogMgr.LogEvent event = (LogMgr.LogEvent) getItem(position);
			if (event == null || event.getMessage() == null) {
				int a = 1;
				int i = a + 1;
			}
			if (myAdapterQueue == myQueueServer) {
				int a = 1;
				int i = a + 1;
			}
			// A null event shows a row of asterisks with the current time and the error
			// background.
			holder.getTextViewDescription().setText((event != null ? event.getMessage() : "************************"));
			// 24-hour time only, for example 14:05:09; the date part is not shown.
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
			holder.getTextViewDate().setText(df.format((event != null ? event.getDate() : new Date())));
			holder.getTextViewDate().setTextColor(getResources().getColor(R.color.log_date));
			// Stays 0, a fully transparent color, when the level is none of the four checked
			// below.
			int colorBackground = 0;
			if (event != null) {
				if (event.getLevel() == LogMgr.LEVEL.DEBUG) {
					colorBackground = getResources().getColor(R.color.log_debug);
				} else if (event.getLevel() == LogMgr.LEVEL.INFO) {
					colorBackground = getResources().getColor(R.color.log_info);
				} else if (event.getLevel() == LogMgr.LEVEL.WARN) {
					colorBackground = getResources().getColor(R.color.log_warn);
				} else if (event.getLevel() == LogMgr.LEVEL.ERROR) {
					colorBackground = getResources().getColor(R.color.log_error);
				}
			} else {
				colorBackground = getResources().getColor(R.color.log_error);
			}
			row.setBackgroundColor(colorBackground);
			// Description text is always black, whatever the background.
			int colorText = getResources().getColor(android.R.color.black);
			holder.getTextViewDescription().setTextColor(colorText);
			return row;
		}

	}

	/**
	 * Holds the description and date TextViews of one row_log view.
	 */
	class ViewHolder {
		protected TextView myTextViewDescription;
		protected TextView myTextViewDate;

		public ViewHolder(View aView) {
			myTextViewDescription = (TextView) aView.findViewById(R.id.textViewDescription);
			myTextViewDate = (TextView) aView.findViewById(R.id.textViewDate);
		}

		/**
		 * @return the myTextViewDescription
		 */
		public TextView getTextViewDescription() {
			return myTextViewDescription;
		}

		/**
		 * @param myTextViewDescription
		 *            the myTextViewDescription to set
		 */
		public void setTextViewDescription(TextView myTextViewDescription) {
			this.myTextViewDescription = myTextViewDescription;
		}

		/**
		 * @return the myTextViewDate
		 */
		public TextView getTextViewDate() {
			return myTextViewDate;
		}

		/**
		 * @param myTextViewDate
		 *            the myTextViewDate to set
		 */
		public void setTextViewDate(TextView myTextViewDate) {
			this.myTextViewDate = myTextViewDate;
		}
	}

	@Override
	public void serverCall(LogMgr.LogEvent event) {
	}

	@Override
	public void biCall(LogMgr.LogEvent event) {
	}
}
