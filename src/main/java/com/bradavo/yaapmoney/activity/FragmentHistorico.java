/*
 * Shows a paged, filterable list of the user's transactions. After the activity is created, one
 * request fetches the first page, and `myHandler` appends each reply to `myTxHistory`. `filter()`
 * then rebuilds the sorted `myTxHistoryFiltered`, which `HistoricoAdapter` renders with a row
 * layout chosen by transaction type. Scrolling near the end requests the next page with
 * `myNextToken`, and the three mode buttons switch between all, `ENVIOS` and `RECEPCIONES` before
 * the list is refiltered.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The history is only loaded and the adapter only attached when `isAllCardsValid()` holds;
 * otherwise a dialog sends the user to the settings item.
 */
public class FragmentHistorico extends AbstractListFragment {

	private enum MODE {
		TODO, ENVIOS, RECEPCIONES
	};

	private static final int PETICION_GET_TX_HISTORY = 0;

	protected ImageButton myButtonEnvio, myButtonRecepcion, myButtonTodo;

	protected MODE myMode = MODE.TODO;

	/**
	 * Every page received so far, in arrival order; null until the first successful reply.
	 */
	protected Response.Txn[] myTxHistory;

	/**
	 * Sorted view of `myTxHistory` for the current mode; the adapter reads only this list.
	 */
	protected List<Response.Txn> myTxHistoryFiltered;

	protected HistoricoAdapter myAdapter;

	private ListView myListView;

	/**
	 * Token for the next page; null while a page request is in flight or when no reply has
	 * supplied one.
	 */
	protected Response.NextToken myNextToken;
	/** The token of the page asked for, put back if that page fails. */
	protected Response.NextToken myRequestedToken;

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}

	/**
	 * Rebuilds the filtered list from scratch on each call, so a mode change never keeps entries
	 * from the previous mode.
	 */
	protected void filter() {

		List<Response.Txn> lista = new ArrayList<Response.Txn>();
		// With no history yet, the filtered list is left as it was.
		if (myTxHistory != null) {
			for (Response.Txn item : myTxHistory) {
				if (this.myMode == MODE.TODO && (item.getTxnType().equals("LO2OPE00049") || item.getTxnType().equals("LO2OPE00046") || item.getTxnType().equals("LO2OPE00035") || item.getTxnType().equals("LO2OPE00050") || item.getTxnType().equals("LO2OPE00044") || item.getTxnType().equals("LO2OPE00021"))) {
					lista.add(item);
				} else if (this.myMode == MODE.ENVIOS && (item.getTxnType().equals("LO2OPE00049") || item.getTxnType().equals("LO2OPE00046") || item.getTxnType().equals("LO2OPE00035"))) {
					lista.add(item);
				} else if (this.myMode == MODE.RECEPCIONES && (item.getTxnType().equals("LO2OPE00050") || item.getTxnType().equals("LO2OPE00044") || item.getTxnType().equals("LO2OPE00021"))) {
					lista.add(item);
				}
			}
			this.myTxHistoryFiltered = new ArrayList<Response.Txn>();
			this.myTxHistoryFiltered.addAll(lista);
		}
		if (myTxHistoryFiltered != null) {
			// Relies on `Response.Txn` being `Comparable` to order the rows.
			Collections.sort(this.myTxHistoryFiltered);
		}

	}

	/**
	 * Marks only the button for `myMode` as selected, then refilters; callers still have to notify
	 * the adapter.
	 */
	protected void updateButtons() {
		this.myButtonEnvio.setSelected(this.myMode == MODE.ENVIOS);
		this.myButtonRecepcion.setSelected(this.myMode == MODE.RECEPCIONES);
		this.myButtonTodo.setSelected(this.myMode == MODE.TODO);
		filter();
	}

	/**
	 * Receives replies tagged with `PETICION_GET_TX_HISTORY` in `arg1`, both for the first page
	 * and for later pages.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, getActivity());

			// 1000: response ok, 1001: error response
			if (msg.arg1 == PETICION_GET_TX_HISTORY && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
				Response response = (Response) msg.obj;
				Response.Txn[] historyTemp = response.getTxn();
				// Appends the new page after the old entries; for example, 20 held plus 10
				// received gives a 30-element array with the new ones at indices 20 to 29.
				if (myTxHistory != null) {
					Response.Txn[] newArray = new Response.Txn[myTxHistory.length + historyTemp.length];
					int counter = 0;
					for (int i = 0; i < myTxHistory.length; i++, counter++) {
						newArray[counter] = myTxHistory[i];
					}
					for (int i = 0; i < historyTemp.length; i++, counter++) {
						newArray[counter] = historyTemp[i];
					}
					myTxHistory = newArray;
				} else {
					myTxHistory = historyTemp;
				}
				// Stores the token for the following page; `filter()` and `notifyDataSetChanged()`
				// must run after the merge so the list shows the new rows.
				myNextToken = response.getNextToken();
				filter();
				myAdapter.notifyDataSetChanged();
			} else {
				// On failure, restores the token used for the failed request so that further
				// scrolling can retry the same page.
				myNextToken = myRequestedToken;
				if (msg.what == 1001) {
					MoneyUtils.getInstance().getCommMgr().showToastError(getActivity(), msg.obj);
				} else {
					MoneyUtils.getInstance().showErrorComm(msg, getActivity());
				}
			}
		}
	};

	/**
	 * The setup only runs when `checkSingletonStatus()` passes, so `myAdapter` stays null
	 * otherwise.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkSingletonStatus()) {
			setHasOptionsMenu(true);
			getActivity().getActionBar().setTitle(R.string.fragment_historico);
			myAdapter = new HistoricoAdapter();
			clearFragmentIntent();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.historico, container, false);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Wires the buttons, list, scroll paging and mode listeners, then issues the first request;
	 * the button fields must be set before `updateButtons()` runs.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.myButtonEnvio = (ImageButton) getActivity().findViewById(R.id.buttonEnvio);
		this.myButtonRecepcion = (ImageButton) getActivity().findViewById(R.id.buttonRecepcion);
		this.myButtonTodo = (ImageButton) getActivity().findViewById(R.id.buttonTodo);

		myListView = (ListView) getActivity().findViewById(android.R.id.list);
		if (MoneyUtils.getInstance().isAllCardsValid()) {
			MoneyUtils.getInstance().pushEventOpenScreen("Historical-all");
			myListView.setAdapter(this.myAdapter);
		} else {
			MoneyUtils.getInstance().pushEventOpenScreen("Historical-CheckBankCards");
			new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.app_name)).setMessage(getActivity().getString(R.string.history_access_denied)).setPositiveButton(getActivity().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getMainActivity().selectItem(MainActivity.ITEM_SETTINGS);
				}
			}).show();
		}

		myListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int currentScrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				currentScrollState = scrollState;

			}

			// `onScroll` fires repeatedly while scrolling, so clearing `myNextToken` below blocks
			// duplicate requests until a reply arrives.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Near the end of the list: request the next page
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2 && myNextToken != null && MoneyUtils.isMoreData(myNextToken)) {
					MoneyUtils.getInstance().getCommMgr().getTxHistory(-1, null, null, -1.0, -1.0, myNextToken.getTxnDate(), myNextToken.getTxnInsert(), myNextToken.getTxnNumber(), myHandler, PETICION_GET_TX_HISTORY, getActivity(), null);
					// Saved so that the handler can put the token back if this page fails.
					myRequestedToken = myNextToken;
					myNextToken = null;
				}
			}
		});

		this.myButtonEnvio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventOpenScreen("Historical-moneySent");
				myMode = MODE.ENVIOS;
				// Each mode button refilters through `updateButtons()` and then tells the adapter
				// to redraw.
				updateButtons();
				myAdapter.notifyDataSetChanged();
			}
		});
		this.myButtonRecepcion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventOpenScreen("Historical-moneyReceived");
				myMode = MODE.RECEPCIONES;
				updateButtons();
				myAdapter.notifyDataSetChanged();
			}
		});
		this.myButtonTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoneyUtils.getInstance().pushEventOpenScreen("Historical-all");
				myMode = MODE.TODO;
				updateButtons();
				myAdapter.notifyDataSetChanged();
			}
		});
		this.myButtonTodo.setSelected(true);
		updateButtons();

		if (MoneyUtils.getInstance().isAllCardsValid()) {
			// Null date, insert and token fields with -1 ask for the first page; later pages pass
			// the values from `myNextToken`.
			MoneyUtils.getInstance().getCommMgr().getTxHistory(-1, null, null, -1.0, -1.0, null, null, -1, myHandler, PETICION_GET_TX_HISTORY, getActivity(), null);
		}

	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if (checkSingletonStatus()) {
			getActivity().getActionBar().setTitle(R.string.fragment_historico);
		}
	}

	/**
	 * Renders `myTxHistoryFiltered` and reports a count of 0 until the first page is filtered.
	 */
	class HistoricoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return myTxHistoryFiltered != null ? myTxHistoryFiltered.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return myTxHistoryFiltered.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View retorno = convertView;

			Response.Txn txn = (Response.Txn) getItem(position);

			// Resolves the counterpart first by the user id, then falls back to the phone number
			// when that finds no one.
			Person usuario = null;
			Drawable foto = null;
			if (txn.getYaapUserInfo() != null) {
				String idYaap = "" + txn.getYaapUserInfo().getUserId();
				usuario = MoneyUtils.getInstance().findYaapUser(idYaap);
			}

			if (usuario == null && txn.getPhoneNumber() != null) {
				usuario = MoneyUtils.getInstance().getPersonFromPhone(txn.getPhoneNumber());
			}

			// Types 44 and 21 use the cash-in row with a `+` amount; `Math.abs` makes the branch,
			// not the stored sign, decide the sign.
			if (txn.getTxnType().equals("LO2OPE00044") || txn.getTxnType().equals("LO2OPE00021")) {
				retorno = getActivity().getLayoutInflater().inflate(R.layout.historico_row_cashin, parent, false);
				ViewHolderGenerico holder = new ViewHolderGenerico(retorno);
				holder.getTextViewMensaje().setText(FragmentHistorico.this.getString(R.string.fragment_historico_cashin));
				// Reformats a `yyyyMMdd` insert date as `dd-MM-yyyy`, which needs at least 8
				// characters; a time such as `093015` is appended as `09:30:15`.
				String cuando = txn.getInsertDate().substring(6, 8) + "-" + txn.getInsertDate().substring(4, 6) + "-" + txn.getInsertDate().substring(0, 4);
				if (MoneyUtils.filledString(txn.getTxnTime()) && txn.getTxnTime().trim().length() >= 6) {
					cuando += " " + txn.getTxnTime().substring(0, 2) + ":" + txn.getTxnTime().substring(2, 4) + ":" + txn.getTxnTime().substring(4, 6);
				}
				holder.getTextViewCuando().setText(cuando);
				holder.getTextViewCantidad().setText("+" + MoneyUtils.formatDecimalAsString(Math.abs(txn.getAmount().doubleValue())));
			} else if (txn.getTxnType().equals("LO2OPE00046") || txn.getTxnType().equals("LO2OPE00035")) {
				retorno = getActivity().getLayoutInflater().inflate(R.layout.historico_row_cashout, parent, false);
				ViewHolderGenerico holder = new ViewHolderGenerico(retorno);
				holder.getTextViewMensaje().setText(FragmentHistorico.this.getString(R.string.fragment_historico_cashout, MoneyUtils.formatDecimalAsString(Math.abs(txn.getAmount().doubleValue()))));
				String cuando = txn.getInsertDate().substring(6, 8) + "-" + txn.getInsertDate().substring(4, 6) + "-" + txn.getInsertDate().substring(0, 4);

				if (MoneyUtils.filledString(txn.getTxnTime()) && txn.getTxnTime().trim().length() >= 6) {
					cuando += " " + txn.getTxnTime().substring(0, 2) + ":" + txn.getTxnTime().substring(2, 4) + ":" + txn.getTxnTime().substring(4, 6);
				}

				holder.getTextViewCuando().setText(cuando);
				holder.getTextViewCantidad().setText("-" + MoneyUtils.formatDecimalAsString(Math.abs(txn.getAmount().doubleValue())));
			} else if (txn.getTxnType().equals("LO2OPE00049") || txn.getTxnType().equals("LO2OPE00050")) {
				String quien = "";
				String simbolo = "";
				String ade = "";
				if (txn.getTxnType().equals("LO2OPE00049")) {
					simbolo = "-";
					ade = "a ";
					retorno = getActivity().getLayoutInflater().inflate(R.layout.historico_row_envio, parent, false);
				} else if (txn.getTxnType().equals("LO2OPE00050")) {
					simbolo = "+";
					ade = "de ";
					retorno = getActivity().getLayoutInflater().inflate(R.layout.historico_row_recepcion, parent, false);
				}

				ViewHolderGenerico holder = new ViewHolderGenerico(retorno);
				holder.getTextViewCantidad().setText(simbolo + MoneyUtils.formatDecimalAsString(Math.abs(txn.getAmount().doubleValue())));
				// The counterpart label falls back in order through the matched person's names,
				// the sender alias, the phone number and the unknown-user string.
				if (usuario != null) {
					quien = ade + usuario.getName() + " " + (usuario.getMiddleName() != null ? usuario.getMiddleName() : "");
					// Uses the small image when there is one, otherwise the big one; with neither,
					// the layout's default image stays.
					foto = usuario.getImageSmall();
					if (foto == null) {
						foto = usuario.getImageBig();
					}
				} else if (MoneyUtils.filledString(txn.getSenderAlias())) {
					quien = ade + txn.getSenderAlias();
				} else if (txn.getPhoneNumber() != null) {
					quien = ade + txn.getPhoneNumber();
				} else {
					quien = ade + FragmentHistorico.this.getString(R.string.fragment_historico_usuario_desconocido);
				}
				holder.getTextViewQuien().setText(quien);
				if (foto != null) {
					holder.getImageViewFoto().setImageDrawable(foto);
				}
				String cuando = txn.getInsertDate().substring(6, 8) + "-" + txn.getInsertDate().substring(4, 6) + "-" + txn.getInsertDate().substring(0, 4);
				if (MoneyUtils.filledString(txn.getTxnTime()) && txn.getTxnTime().length() >= 6) {
					cuando += " " + txn.getTxnTime().substring(0, 2) + ":" + txn.getTxnTime().substring(2, 4) + ":" + txn.getTxnTime().substring(4, 6);
				}
				holder.getTextViewCuando().setText(cuando);
				holder.getTextViewMensaje().setText(txn.getCustomizedMsg());
			} else {
				// Any other type code shows an error row with the raw code.
				retorno = getActivity().getLayoutInflater().inflate(R.layout.row_error, parent, false);
				TextView myTextViewError = (TextView) retorno.findViewById(R.id.textViewError);
				myTextViewError.setText("Error:" + txn.getTxnType());
			}

			return retorno;
		}
	}

	/**
	 * Caches the row's child views by id; a field is null when the inflated row layout has no view
	 * with that id.
	 */
	class ViewHolderGenerico {

		protected TextView myTextViewQuien;
		protected TextView myTextViewCuando;
		protected TextView myTextViewCantidad;
		protected TextView myTextViewMensaje;
		protected ImageViewRounded myImageViewFoto;

		public ViewHolderGenerico(View view) {
			myTextViewQuien = (TextView) view.findViewById(R.id.textViewQuien);
			myTextViewCuando = (TextView) view.findViewById(R.id.textViewCuando);
			myTextViewCantidad = (TextView) view.findViewById(R.id.textViewCantidad);
			myTextViewMensaje = (TextView) view.findViewById(R.id.textViewMensaje);
			myImageViewFoto = (ImageViewRounded) view.findViewById(R.id.imageViewFoto);
		}

		public TextView getTextViewQuien() {
			return myTextViewQuien;
		}

		public void setTextViewQuien(TextView myTextViewQuien) {
			this.myTextViewQuien = myTextViewQuien;
		}

		public TextView getTextViewCuando() {
			return myTextViewCuando;
		}

		public void setTextViewCuando(TextView myTextViewCuando) {
			this.myTextViewCuando = myTextViewCuando;
		}

		public TextView getTextViewCantidad() {
			return myTextViewCantidad;
		}

		public void setTextViewCantidad(TextView myTextViewCantidad) {
			this.myTextViewCantidad = myTextViewCantidad;
		}

		public TextView getTextViewMensaje() {
			return myTextViewMensaje;
		}

		public void setTextViewMensaje(TextView myTextViewMensaje) {
			this.myTextViewMensaje = myTextViewMensaje;
		}

		public ImageViewRounded getImageViewFoto() {
			return myImageViewFoto;
		}

		public void setImageViewFoto(ImageViewRounded myImageViewFoto) {
			this.myImageViewFoto = myImageViewFoto;
		}
	}

}
