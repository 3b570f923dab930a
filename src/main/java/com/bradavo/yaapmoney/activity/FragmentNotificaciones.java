/*
 * Shows the user's payment notifications as a paged, filterable list and turns each row's buttons
 * into server calls. refrescarLista asks the comm manager for a page. myHandler appends the reply
 * to myNotifications and keeps the paging token. filter() copies the entries that fit the current
 * mode into myNotificationsFiltered, which the adapter renders. getView picks each row's layout,
 * text, amount sign and up to two button actions from the notification's category, type and
 * direction. Button handlers store the notification in myProcessingNotification and open a message
 * screen; onActivityResult then sends the server call, whose reply returns to myHandler tagged in
 * arg1.
 */
package com.bradavo.yaapmoney.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.LogMgr;
import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.comm.Response.MoreToken;
import com.bradavo.yaapmoney.comm.Response.Notification;
import com.bradavo.yaapmoney.comm.Response.TxnNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the loaded pages, the paging token and the notification being acted on as fields shared by
 * the adapter, the click handlers, onActivityResult and myHandler.
 */
public class FragmentNotificaciones extends AbstractListFragment
{
	/**
	 * These request codes travel in msg.arg1.
	 */
	private static final int PETICION_GET_NOTIFICACION_LIST = 0;
	/**
	 * Every request code must differ from the others, because myHandler tells replies apart only
	 * by comparing msg.arg1 in one else-if chain.
	 */
	private static final int PETICION_GET_TX_HISTORY = 1;
	private static final int PETICION_START_SEND_MONEY_PENDING = 2;
	private static final int PETICION_CANCEL_RECEIVED_REQUEST = 3;
	private static final int PETICION_ACCEPT_REQUEST_RECEIVED = 4;
	private static final int PETICION_REPEAT_NOTIFICATION = 5;
	private static final int PETICION_CANCELAR_NOTIFICATION = 6;
	private static final int PETICION_REPLY_SEND_MONEY_RECEIVED = 7;
	//
	private static final int ACTIVITY_RESULT_CONFIRMACION = 0;
	//
	protected NotificationsAdapter myAdapter;
	private enum MODE
	{
		TODO, MOVIMIENTOS_SVA, OTROS
	}

	/**
	 * Changed only by the three mode buttons; filter() reads it each time it rebuilds the visible
	 * array.
	 */
	protected MODE myMode = MODE.TODO;
	/**
	 * Bound in onActivityCreated to R.id.buttonEnvio; myButtonOtros uses R.id.buttonRecepcion and
	 * myButtonTodo uses R.id.buttonTodo.
	 */
	protected ImageButton myButtonMovimientosSVA;
	protected ImageButton myButtonOtros;
	protected ImageButton myButtonTodo;
	private ListView myListView;
	/**
	 * Paging cursor from the last list reply. Null makes the next request start at the first page.
	 * refrescarLista also nulls it right after using it, so further scroll callbacks issue no
	 * duplicate request until the reply sets it again.
	 */
	protected MoreToken myMoreToken;
	/**
	 * All pages received since the last full refresh, in arrival order. It is null before the
	 * first reply and right after a full refresh.
	 */
	protected Response.Notification[] myNotifications;
	/**
	 * The array the adapter shows. Only filter() replaces it, and only when myNotifications is
	 * non-null, so after a full refresh the old rows stay visible until the new reply arrives.
	 */
	protected Response.Notification[] myNotificationsFiltered;
	/**
	 * Last reply from a send-pending or accept-request call; it is handed to
	 * MoneyUtils.setResponse before the confirmation screen opens.
	 */
	Response myResponse = null;
	private static final String FORMAT_DATE = "yyyy-MM-dd hh:mm";
	/**
	 * Used only by formatNotificationDate. In SimpleDateFormat, "hh" is the 1-12 clock hour and
	 * the pattern has no AM/PM field; the list rows use their own "kk" formatter instead.
	 */
	private static final SimpleDateFormat ourSimpleDateFormat = new SimpleDateFormat(FORMAT_DATE);
	/**
	 * The notification whose button was pressed. It is set before the child screen starts and read
	 * in onActivityResult, so a later click replaces it.
	 */
	protected Notification myProcessingNotification = null;
	/**
	 * Text the user chose in the message screen, or null if none came back. myHandler passes it as
	 * EXTRA_MESSAGE when an accepted request opens the confirmation screen.
	 */
	protected String myMessageResponse = null;
	//
	protected static final int RESULT_CASHOUT = 1;
	/**
	 * Request codes for child screens, checked in onActivityResult and onResume. They share a
	 * number space with ACTIVITY_RESULT_CONFIRMACION, which is 0, so each of them must differ from
	 * it.
	 */
	protected static final int RESULT_CONTACT_DETAILS = 2;
	protected static final int RESULT_MESSAGE_MONEY_RECEIVED = 3;
	protected static final int RESULT_MESSAGE_REJECT_REQUEST = 4;
	protected static final int RESULT_MESSAGE_ACCEPT_REQUEST = 5;
	protected static final int RESULT_MESSAGE_RECORDAR = 6;
	protected static final int RESULT_MESSAGE_CANCEL = 7;

	/**
	 * What a row button does when pressed. linkActionsWithButtons has no branch for VOID, so a
	 * button assigned VOID ignores clicks.
	 */
	private enum ACTIONS
	{
		VOID, CONFIRMAR_ENVIO, RETIRAR, RECHAZAR_PETICION, PAGAR_PETICION, RECORDAR_PETICION, CANCELAR_PETICION, RESPONDER_DINERO_RECIBIDO
	};

	/**
	 * Scratch values for a single getView call: they are reset to VOID at its start and copied
	 * into final locals before the click listeners capture them.
	 */
	ACTIONS actionButton1;
	ACTIONS actionButton2;

	/**
	 * Looks up every row widget by id. Row layouts differ, so any of these fields may be null, and
	 * getView checks each one before use. A new holder is built for each inflated row; none is
	 * cached.
	 */
	class ViewHolderGenerico
	{
		protected TextView myTextViewQuien;
		protected TextView myTextViewCuando;
		protected TextView myTextViewCantidad;
		protected TextView myTextViewMensaje;
		protected ImageViewRounded myImageViewFoto;
		protected Button myButton1;
		protected Button myButton2;

		public ViewHolderGenerico(View aView)
		{
			myTextViewQuien = (TextView) aView.findViewById(R.id.textViewQuien);
			myTextViewCuando = (TextView) aView.findViewById(R.id.textViewCuando);
			myTextViewCantidad = (TextView) aView.findViewById(R.id.textViewCantidad);
			myTextViewMensaje = (TextView) aView.findViewById(R.id.textViewMensaje);
			myImageViewFoto = (ImageViewRounded) aView.findViewById(R.id.imageViewFoto);
			myButton1 = (Button) aView.findViewById(R.id.button1);
			myButton2 = (Button) aView.findViewById(R.id.button2);
		}

		public Button getButton1()
		{
			return myButton1;
		}

		public void setButton1(Button aButton1)
		{
			myButton1 = aButton1;
		}

		public Button getButton2()
		{
			return myButton2;
		}

		public void setButton2(Button aButton2)
		{
			myButton2 = aButton2;
		}

		public TextView getTextViewQuien()
		{
			return myTextViewQuien;
		}

		public void setTextViewQuien(TextView myTextViewQuien)
		{
			this.myTextViewQuien = myTextViewQuien;
		}

		public TextView getTextViewCuando()
		{
			return myTextViewCuando;
		}

		public void setTextViewCuando(TextView myTextViewCuando)
		{
			this.myTextViewCuando = myTextViewCuando;
		}

		public TextView getTextViewCantidad()
		{
			return myTextViewCantidad;
		}

		public void setTextViewCantidad(TextView myTextViewCantidad)
		{
			this.myTextViewCantidad = myTextViewCantidad;
		}

		public TextView getTextViewMensaje()
		{
			return myTextViewMensaje;
		}

		public void setTextViewMensaje(TextView myTextViewMensaje)
		{
			this.myTextViewMensaje = myTextViewMensaje;
		}

		public ImageViewRounded getImageViewFoto()
		{
			return myImageViewFoto;
		}

		public void setImageViewFoto(ImageViewRounded myImageViewFoto)
		{
			this.myImageViewFoto = myImageViewFoto;
		}
	}

	/**
	 * Reads myNotificationsFiltered directly, so callers must run filter() and then
	 * notifyDataSetChanged for a change to show.
	 */
	class NotificationsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// A null filtered array, which exists before the first reply, gives an empty list
			// instead of an exception.
			return myNotificationsFiltered != null ? myNotificationsFiltered.length : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Position must lie within the filtered array; the adapter checks no bounds.
			return myNotificationsFiltered[position];
		}

		@Override
		public long getItemId(int position)
		{
			// The row position serves as the id, so ids are not stable when the filter or the
			// pages change.
			return position;
		}

		/**
		 * A null person does nothing. Otherwise the contact is stored in the MoneyUtils singleton
		 * as well as in the intent. onActivityResult reads getDetailContact back under
		 * RESULT_CONTACT_DETAILS.
		 */
		protected void onClickImage(Person usuario)
		{
			if (usuario != null)
			{
				Intent i = new Intent(getActivity(), ActivityDetalleContacto.class);
				i.putExtra("EXTRA_CONTACT", usuario);
				MoneyUtils.getInstance().setContactSelected(usuario);
				startActivityForResult(i, RESULT_CONTACT_DETAILS);
			}
		}

		/**
		 * convertView is ignored and a fresh view is inflated on every call, because the layout
		 * can differ from row to row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int layout = 0;
			// Every element must be a TxnNotification, or the cast throws ClassCastException.
			TxnNotification txNotif = (TxnNotification) getItem(position);
			ViewHolderGenerico viewholder;
			final ACTIONS finalActionButton1;
			final ACTIONS finalActionButton2;
			actionButton1 = ACTIONS.VOID;
			actionButton2 = ACTIONS.VOID;
			final Notification notification = (Notification) txNotif;
			// A known contact wins. Failing that, a YAAP contact gets a temporary Person, and any
			// other type leaves usuario null.
			Person usuarioTemp = MoneyUtils.getInstance().getPersonFromContactInfo(notification.getContactInfo());
			// Unknown YAAP contacts get a temporary person built from the notification data
			if (usuarioTemp == null && notification.getContactInfo() != null
					&& notification.getContactInfo().getContactType().equalsIgnoreCase("YAAP"))
			{
				usuarioTemp = new Person();
				usuarioTemp.setIdYaap(notification.getContactInfo().getContactCode());
				usuarioTemp.setName(notification.getContactInfo().getContactDetail());
			}
			final Person usuario = usuarioTemp;
			String mensaje = notification.getText();
			String quien;
			// Direction "S" prefixes the "to" string; any other value, including "R", prefixes the
			// "from" string.
			if (notification.getSentido().equalsIgnoreCase("S"))
			{
				quien = getString(R.string.notificaciones_sentido_a);
			}
			else
				quien = getString(R.string.notificaciones_sentido_de);
			// Becomes true once a name or a non-empty contact detail has been appended to quien;
			// the type branches below recompute it after they rebuild quien.
			boolean contactFilled = false;
			if (usuario != null)
			{
				quien += " " + MoneyUtils.getNameFromPerson(usuario);
				contactFilled = true;
			}
			else if (notification.getContactInfo() != null)
			{
				quien += " " + notification.getContactInfo().getContactDetail();
				if (MoneyUtils.filledString(notification.getContactInfo().getContactDetail())) contactFilled = true;
			}
			// Falls back from the small picture to the large one and then to the placeholder, so
			// the image view never receives a null drawable.
			Drawable foto;
			if (usuario != null)
			{
				foto = usuario.getImageSmall();
				if (foto == null) foto = usuario.getImageBig();
				if (foto == null) foto = getResources().getDrawable(R.drawable.unknown_person_48x48);
			}
			else
				foto = getResources().getDrawable(R.drawable.unknown_person_48x48);
			// getDateTime is taken as milliseconds since the epoch. "kk" prints the hour as 1-24,
			// so midnight shows as 24.
			Date dateFecha = new Date(notification.getDateTime());
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy kk:mm");
			String fecha = formatter.format(dateFecha);
			// Prefixed to the formatted amount: "-" for money the user sent or a request the user
			// accepted, otherwise nothing. For example, 12.5 sent shows as "-" plus the formatted
			// 12.5.
			String signo = "";
			// Message-category rows always get a layout from the direction check below, so they
			// never fall back to the empty row. Only the type can change that layout.
			if (notification.getCategoria().equalsIgnoreCase("Message"))
			{
				if (contactFilled)
				{
					if (notification.getSentido().equalsIgnoreCase("S"))
					{
						layout = R.layout.notification_row_message_enviado_contact;
					}
					else
						layout = R.layout.notification_row_message_recibido_contact;
				}
				else
				{
					if (notification.getSentido().equalsIgnoreCase("S"))
					{
						layout = R.layout.notification_row_message_enviado_contact;
					}
					else
						layout = R.layout.notification_row_message_recibido_contact;
				}
				if (notification.getTipo().equalsIgnoreCase("REQUESTRECEIVED"))
				{
					mensaje =
							getString(R.string.notificacion_peticion_recibida,
									MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getText());
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTSENT"))
				{
					mensaje =
							getString(R.string.notificacion_solicitud_enviada,
									MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getText());
				}
				else if (notification.getTipo().equalsIgnoreCase("SENTMONEYTOYAAPUSER"))
				{
					layout = R.layout.notification_row_notification_enviado;
					signo = "-";
				}
				else if (notification.getTipo().equalsIgnoreCase("MONEYRECEIVED"))
				{
					// A money-received message gets one button, which opens the reply-message
					// screen.
					layout = R.layout.notification_row_message_money_received_wihtout_retire;
					actionButton1 = ACTIONS.RESPONDER_DINERO_RECIBIDO;
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTREJECTEDBYME"))
				{
					layout = R.layout.notification_row_message_enviado_contact;
					// One stored message fills the short template, two fill the template with a
					// reply, and any other count falls back to the notification text.
					if (notification.getMessages() != null && notification.getMessages().length == 1)
						mensaje =
								getString(R.string.notificacion_solicitud_rechazaza_por_mi, MoneyUtils
										.formatDecimalAsString(notification.getAmount()), notification.getMessages()[0]);
					else if (notification.getMessages() != null && notification.getMessages().length == 2)
						mensaje =
								getString(R.string.notificacion_solicitud_rechazaza_por_mi_respuesta, MoneyUtils
										.formatDecimalAsString(notification.getAmount()), notification.getMessages()[0], notification
										.getMessages()[1]);
					else mensaje =
							getString(R.string.notificacion_solicitud_rechazaza_por_mi, MoneyUtils.formatDecimalAsString(notification
									.getAmount()), notification.getText());
					// Always "to", whatever the direction, because the user rejected someone
					// else's request.
					quien = getString(R.string.notificaciones_sentido_a);
					if (usuario != null)
					{
						quien += " " + MoneyUtils.getNameFromPerson(usuario);
						contactFilled = true;
					}
					else if (notification.getContactInfo() != null)
					{
						quien += " " + notification.getContactInfo().getContactDetail();
						if (MoneyUtils.filledString(notification.getContactInfo().getContactDetail())) contactFilled = true;
					}
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTREJECTEDBYDESTINATION"))
				{
					layout = R.layout.notification_row_message_recibido_contact;
					if (notification.getMessages() != null && notification.getMessages().length > 0)
					{
						mensaje =
								getString(R.string.notificacion_solicitud_rechazaza_por_destino, MoneyUtils.formatDecimalAsString(notification
										.getAmount()), notification.getMessages()[0]);
						// Inside the Message category, a second message is appended in parentheses
						// after the response label.
						if (notification.getMessages().length >= 2) mensaje +=
								" " + getString(R.string.notifications_response) + " (" + notification.getMessages()[1] + ")";
					}
					else mensaje =
							getString(R.string.notificacion_solicitud_rechazaza_por_destino, MoneyUtils.formatDecimalAsString(notification
									.getAmount()), notification.getText());
					// Always "from", because the other party rejected the user's request.
					quien = getString(R.string.notificaciones_sentido_de);
					if (usuario != null)
					{
						quien += " " + MoneyUtils.getNameFromPerson(usuario);
						contactFilled = true;
					}
					else if (notification.getContactInfo() != null)
					{
						quien += " " + notification.getContactInfo().getContactDetail();
						if (MoneyUtils.filledString(notification.getContactInfo().getContactDetail())) contactFilled = true;
					}
				}
				else if (notification.getTipo().equalsIgnoreCase("REPLYSENT"))
				{
					// With messages present, direction "R" keeps the received layout and the
					// "from" label; any other direction switches to the sent layout and "to".
					// Without messages the old received wording is used.
					layout = R.layout.notification_row_message_recibido_contact;
					if (notification.getMessages() != null && notification.getMessages().length > 0)
					{
						int stringid = 0;
						if (notification.getSentido().equalsIgnoreCase("R"))
						{
							stringid = R.string.notifications_reply_received;
							quien = getString(R.string.notificaciones_sentido_de);
						}
						else
						{
							layout = R.layout.notification_row_message_enviado_contact;
							stringid = R.string.notifications_reply_send;
							quien = getString(R.string.notificaciones_sentido_a);
						}
						// The third format argument is an empty string when only one message
						// exists, so the template still receives three values.
						mensaje =
								getString(stringid, MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getMessages()[0],
										notification.getMessages().length > 1 ? notification.getMessages()[1] : "");
					}
					else
					{
						mensaje =
								getString(R.string.notifications_reply_received_old, MoneyUtils.formatDecimalAsString(notification
										.getAmount()), notification.getText());
						quien = getString(R.string.notificaciones_sentido_de);
					}
					if (usuario != null)
					{
						quien += " " + MoneyUtils.getNameFromPerson(usuario);
						contactFilled = true;
					}
					else if (notification.getContactInfo() != null)
					{
						quien += " " + notification.getContactInfo().getContactDetail();
						if (MoneyUtils.filledString(notification.getContactInfo().getContactDetail())) contactFilled = true;
					}
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTACCEPTED"))
				{
					mensaje =
							getString(R.string.notificacion_solicitud_aceptada,
									MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getText());
					signo = "-";
				}
			}
			else
			{
				// In non-Message categories the layout stays 0 for any type that no branch
				// matches, and such a row is inflated from R.layout.empty.
				if (notification.getTipo().equalsIgnoreCase("REQUESTREJECTEDBYME"))
				{
					layout = R.layout.notification_row_message_enviado_contact;
					mensaje =
							getString(R.string.notificacion_solicitud_rechazaza_por_mi,
									MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getText());
					quien = getString(R.string.notificaciones_sentido_a);
					if (usuario != null)
					{
						quien += " " + MoneyUtils.getNameFromPerson(usuario);
						contactFilled = true;
					}
					else if (notification.getContactInfo() != null)
					{
						quien += " " + notification.getContactInfo().getContactDetail();
						if (MoneyUtils.filledString(notification.getContactInfo().getContactDetail())) contactFilled = true;
					}
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTREJECTEDBYDESTINATION"))
				{
					layout = R.layout.notification_row_message_recibido_contact;
					if (notification.getMessages() != null && notification.getMessages().length > 0)
					{
						mensaje =
								getString(R.string.notificacion_solicitud_rechazaza_por_destino, MoneyUtils.formatDecimalAsString(notification
										.getAmount()), notification.getMessages()[0]);
						// Unlike the Message branch, this appends the second message without
						// parentheses.
						if (notification.getMessages().length >= 2) mensaje +=
								" " + getString(R.string.notifications_response) + " " + notification.getMessages()[1];
					}
					else mensaje =
							getString(R.string.notificacion_solicitud_rechazaza_por_destino, MoneyUtils.formatDecimalAsString(notification
									.getAmount()), notification.getText());
					quien = getString(R.string.notificaciones_sentido_de);
					if (usuario != null)
					{
						quien += " " + MoneyUtils.getNameFromPerson(usuario);
						contactFilled = true;
					}
					else if (notification.getContactInfo() != null)
					{
						quien += " " + notification.getContactInfo().getContactDetail();
						if (MoneyUtils.filledString(notification.getContactInfo().getContactDetail())) contactFilled = true;
					}
				}
				else if (notification.getTipo().equalsIgnoreCase("OTHERS")
						|| notification.getTipo().equalsIgnoreCase("SENTMONEYTOYAAPUSER"))
				{
					if (notification.getContactInfo() != null)
					{
						if (notification.getSentido().equalsIgnoreCase("S"))
						{
							layout = R.layout.notification_row_message_enviado_contact;
						}
						else
							layout = R.layout.notification_row_message_recibido_contact;
					}
					else
					{
						if (notification.getSentido().equalsIgnoreCase("S"))
						{
							layout = R.layout.notification_row_message_enviado_contact;
						}
						else
							layout = R.layout.notification_row_message_recibido_contact;
					}
					// Only outgoing money gets the minus sign; OTHERS rows show the plain amount.
					if (notification.getTipo().equalsIgnoreCase("SENTMONEYTOYAAPUSER")) signo = "-";
				}
				else if (notification.getTipo().equalsIgnoreCase("BALANCEOVER750"))
				{
				}
				else if (notification.getTipo().equalsIgnoreCase("CONTINUESENDMONEY"))
				{
					// One button, which asks the server to start the pending send.
					layout = R.layout.notification_row_notification_confirmar_envio;
					actionButton1 = ACTIONS.CONFIRMAR_ENVIO;
				}
				else if (notification.getTipo().equalsIgnoreCase("MONEYRECEIVED"))
				{
					layout = R.layout.notification_row_notification_recibido_without_retire;
					actionButton1 = ACTIONS.RESPONDER_DINERO_RECIBIDO;
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTRECEIVED"))
				{
					// Button 1 rejects the incoming request and button 2 pays it.
					layout = R.layout.notification_row_notification_peticion_recibida;
					actionButton1 = ACTIONS.RECHAZAR_PETICION;
					actionButton2 = ACTIONS.PAGAR_PETICION;
					mensaje =
							getString(R.string.notificacion_peticion_recibida,
									MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getText());
				}
				else if (notification.getTipo().equalsIgnoreCase("REQUESTSENT"))
				{
					// Button 1 cancels the user's own request and button 2 sends a reminder.
					actionButton1 = ACTIONS.CANCELAR_PETICION;
					actionButton2 = ACTIONS.RECORDAR_PETICION;
					layout = R.layout.notification_row_notification_peticion_enviada;
					mensaje =
							getString(R.string.notificacion_solicitud_enviada,
									MoneyUtils.formatDecimalAsString(notification.getAmount()), notification.getText());
				}
			}
			// Copies into finals because the anonymous listeners cannot capture the fields, which
			// the next getView call overwrites.
			finalActionButton1 = actionButton1;
			finalActionButton2 = actionButton2;
			View retorno;
			if (layout != 0)
			{
				// Passing the parent with false lets the row use its layout parameters without
				// being attached; the ListView attaches it.
				retorno = getActivity().getLayoutInflater().inflate(layout, parent, false);
				viewholder = new ViewHolderGenerico(retorno);
				if (viewholder.getTextViewCuando() != null) viewholder.getTextViewCuando().setText(fecha);
				if (viewholder.getTextViewQuien() != null) viewholder.getTextViewQuien().setText(quien);
				if (viewholder.getTextViewCantidad() != null) viewholder.getTextViewCantidad().setText(
						signo + MoneyUtils.formatDecimalAsString(notification.getAmount()));
				if (viewholder.getImageViewFoto() != null) viewholder.getImageViewFoto().setImageDrawable(foto);
				// The click uses the same usuario as the row, so a row with no person has an image
				// that does nothing when tapped.
				if (viewholder.getImageViewFoto() != null) viewholder.getImageViewFoto().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onClickImage(usuario);
					}
				});
				if (viewholder.getTextViewMensaje() != null) viewholder.getTextViewMensaje().setText(mensaje);
				// Each button carries the action chosen above for this row; a VOID action leaves
				// the click with no effect.
				if (viewholder.getButton1() != null) viewholder.getButton1().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						linkActionsWithButtons(finalActionButton1, notification, usuario);
					}
				});
				if (viewholder.getButton2() != null) viewholder.getButton2().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						linkActionsWithButtons(finalActionButton2, notification, usuario);
					}
				});
			}
			else
			{
				// Inflated for a type with no layout, so every position still yields a view.
				layout = R.layout.empty;
				retorno = getActivity().getLayoutInflater().inflate(layout, parent, false);
			}
			return retorno;
		}
	}

	/**
	 * Refresh reloads from the first page; the item still goes to super, and super's result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.itemRefresh:
				refrescarLista(true);
				break;
		}
		return super.onOptionsItemSelected(item);
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_notificaciones, menu);
	}

	/**
	 * Hides the bell and badge items, presumably from the activity menu, while this list is shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.campana).setVisible(false);
		menu.findItem(R.id.badge).setVisible(false);
	}

	/**
	 * Confirmation dialog whose only button just dismisses it.
	 */
	protected void showOperationOk()
	{
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.fragment_notificaciones_operacion_ok))
				.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
	}

	/**
	 * Maps the action to its handler. VOID and any action with no branch do nothing.
	 */
	protected void linkActionsWithButtons(ACTIONS accion, Notification aNotification, Person aPerson)
	{
		if (accion == ACTIONS.CONFIRMAR_ENVIO)
		{
			onConfirmarEnvio(aNotification, aPerson);
		}
		else if (accion == ACTIONS.RETIRAR)
		{
			onRetirar(aNotification, aPerson);
		}
		else if (accion == ACTIONS.RECHAZAR_PETICION)
		{
			onRechazarPeticion(aNotification, aPerson);
		}
		else if (accion == ACTIONS.PAGAR_PETICION)
		{
			onPagarPeticion(aNotification, aPerson);
		}
		else if (accion == ACTIONS.RECORDAR_PETICION)
		{
			onRecordarPeticion(aNotification, aPerson);
		}
		else if (accion == ACTIONS.CANCELAR_PETICION)
		{
			onCancelarPeticion(aNotification, aPerson);
		}
		else if (accion == ACTIONS.RESPONDER_DINERO_RECIBIDO)
		{
			onResponderDineroRecibido(aNotification, aPerson);
		}
	}

	/**
	 * Analytics screen name for the current mode. Every MODE value maps to a name, so the result
	 * is non-null.
	 */
	private String getScreenName()
	{
		String retorno = null;
		if (myMode == MODE.TODO) retorno = "Notifications-all";
		else if (myMode == MODE.MOVIMIENTOS_SVA) retorno = "Notifications-money";
		else if (myMode == MODE.OTROS) retorno = "Notifications-info";
		return retorno;
	}

	/**
	 * Unlike the other button handlers, this pushes no analytics event. The reply is sent from
	 * onActivityResult under RESULT_MESSAGE_MONEY_RECEIVED.
	 */
	private void onResponderDineroRecibido(Notification aNotification, Person aPerson)
	{
		myProcessingNotification = aNotification;
		Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
		i.putExtra("EXTRA_SCREEN_NAME", "Notifications-ReplySendMoneyConfirmation-messageSelection");
		startActivityForResult(i, RESULT_MESSAGE_MONEY_RECEIVED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each handled branch appends "Yes" or "No" to this, giving an action name such as
		// "RejectMoneyRequest_Money_MessageYes".
		String messageBI = "_Message";
		// "Enviar"/"Solicitar" in the contact detail leaves the contact for Home, whatever the result.
		if (requestCode == RESULT_CONTACT_DETAILS && MoneyUtils.getInstance().getDetailContact() != null)
		{
			getMainActivity().selectItem(MainActivity.ITEM_HOME);
		}
		// Other cancelled or failed child screens do nothing here. Each branch needs
		// myProcessingNotification, set before the child screen was started.
		if (resultCode == Activity.RESULT_OK)
		{
			// A confirmed operation reloads the list from the first page.
			if (requestCode == ACTIVITY_RESULT_CONFIRMACION)
			{
				refrescarLista(true);
			}
			else if (requestCode == RESULT_MESSAGE_MONEY_RECEIVED)
			{
				// A blank or missing message sends nothing. The reply uses the notification id as
				// a string, not the external id.
				if (data != null && data.hasExtra("RET_MENSAJE"))
				{
					String mensaje = data.getStringExtra("RET_MENSAJE");
					if (MoneyUtils.filledString(mensaje))
					{
						LogMgr.getInstance().debug(mensaje);
						if (myProcessingNotification != null) MoneyUtils.getInstance().getCommMgr()
								.replySendMoneyReceived(mensaje, "" + myProcessingNotification.getNotificationId(), myHandler,
										PETICION_REPLY_SEND_MONEY_RECEIVED, getActivity(), null);
					}
				}
			}
			else if (requestCode == RESULT_MESSAGE_REJECT_REQUEST)
			{
				// The rejection is sent even with no message, with null as its text, and it is
				// keyed by the external id.
				if (data != null && data.hasExtra("RET_MENSAJE"))
				{
					myMessageResponse = data.getStringExtra("RET_MENSAJE");
					messageBI += "Yes";
				}
				else
				{
					myMessageResponse = null;
					messageBI += "No";
				}
				MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
						getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "RejectMoneyRequest_Money" + messageBI);
				LogMgr.getInstance().debug(myMessageResponse);
				if (myProcessingNotification != null) MoneyUtils
						.getInstance()
						.getCommMgr()
						.cancelRecievedRequest(myProcessingNotification.getIdExt(), myMessageResponse, myHandler,
								PETICION_CANCEL_RECEIVED_REQUEST, getActivity(), null);
			}
			else if (requestCode == RESULT_MESSAGE_ACCEPT_REQUEST)
			{
				// The accept call itself carries no message. The text is kept in myMessageResponse
				// and in MoneyUtils, and myHandler shows it on the confirmation screen once the
				// server replies.
				if (data != null && data.hasExtra("RET_MENSAJE"))
				{
					myMessageResponse = data.getStringExtra("RET_MENSAJE");
					messageBI += "Yes";
				}
				else
				{
					myMessageResponse = null;
					messageBI += "No";
				}
				MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
						getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "PayMoneyRequest_Money" + messageBI);
				MoneyUtils.getInstance().setMessageResponse(myMessageResponse);
				LogMgr.getInstance().debug(myMessageResponse);
				if (myProcessingNotification != null) MoneyUtils
						.getInstance()
						.getCommMgr()
						.acceptRecievedRequest(myProcessingNotification.getIdExt(), myHandler, PETICION_ACCEPT_REQUEST_RECEIVED,
								getActivity(), null);
			}
			else if (requestCode == RESULT_MESSAGE_RECORDAR)
			{
				if (data != null && data.hasExtra("RET_MENSAJE"))
				{
					myMessageResponse = data.getStringExtra("RET_MENSAJE");
					messageBI += "Yes";
				}
				else
				{
					myMessageResponse = null;
					messageBI += "No";
				}
				MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
						getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "RemindMoneyRequest_Money"
								+ messageBI);
				LogMgr.getInstance().debug(myMessageResponse);
				MoneyUtils.getInstance().setMessageResponse(myMessageResponse);
				// The reminder is keyed by the notification id, while reject, accept and cancel
				// use getIdExt.
				if (myProcessingNotification != null) MoneyUtils
						.getInstance()
						.getCommMgr()
						.repeatNotification(myProcessingNotification.getNotificationId(), myMessageResponse, myHandler,
								PETICION_REPEAT_NOTIFICATION, getActivity(), null);
			}
			else if (requestCode == RESULT_MESSAGE_CANCEL)
			{
				if (data != null && data.hasExtra("RET_MENSAJE"))
				{
					myMessageResponse = data.getStringExtra("RET_MENSAJE");
					messageBI += "Yes";
				}
				else
				{
					myMessageResponse = null;
					messageBI += "No";
				}
				MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
						getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "DeleteMoneyReminder_Money" + messageBI);
				LogMgr.getInstance().debug(myMessageResponse);
				if (myProcessingNotification != null) MoneyUtils
						.getInstance()
						.getCommMgr()
						.cancelSentRequest(myProcessingNotification.getIdExt(), myMessageResponse, myHandler, PETICION_CANCELAR_NOTIFICATION,
								getActivity(), null);
			}
		}
	}

	/**
	 * Pushes a click event now; onActivityResult pushes a second event with the message suffix
	 * once the user has chosen.
	 */
	private void onCancelarPeticion(Notification aNotification, Person aPerson)
	{
		MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
				getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "CancelMoneyRequest_Money");
		myProcessingNotification = aNotification;
		Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
		i.putExtra("EXTRA_SCREEN_NAME", "Notifications-DeleteMoneyReminder-messageSelection");
		startActivityForResult(i, RESULT_MESSAGE_CANCEL);
	}

	private void onRecordarPeticion(Notification aNotification, Person aPerson)
	{
		MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
				getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "RemindMoneyRequest_Money");
		myProcessingNotification = aNotification;
		Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
		i.putExtra("EXTRA_SCREEN_NAME", "Notifications-RemindMoneyRequest-messageSelection");
		startActivityForResult(i, RESULT_MESSAGE_RECORDAR);
	}

	/**
	 * Prepares the shared operation state before the message screen opens: the operation type, a
	 * person list holding only this contact (which may be null), and the amount.
	 */
	private void onPagarPeticion(Notification aNotification, Person aPerson)
	{
		MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
				getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "PayMoneyRequest_Money");
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.ACEPTAR_PETICION);
		MoneyUtils.getInstance().getListPersonsOperation().clear();
		MoneyUtils.getInstance().setCurrentQuantity(aNotification.getAmount());
		MoneyUtils.getInstance().getListPersonsOperation().add(aPerson);
		myProcessingNotification = aNotification;
		Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
		i.putExtra("EXTRA_SCREEN_NAME", "Notifications-PayMoneyRequest-messageSelection");
		startActivityForResult(i, RESULT_MESSAGE_ACCEPT_REQUEST);
	}

	/**
	 * Pushes no event on click; the only analytics for a rejection is sent from onActivityResult.
	 */
	private void onRechazarPeticion(Notification aNotification, Person aPerson)
	{
		myProcessingNotification = aNotification;
		Intent i = new Intent(getActivity(), ActivityMensajeRespuesta.class);
		i.putExtra("EXTRA_SCREEN_NAME", "Notifications-RejectMoneyRequest-messageSelection");
		startActivityForResult(i, RESULT_MESSAGE_REJECT_REQUEST);
	}

	/**
	 * Opens the cash-out screen with the notification amount as EXTRA_QUANTITY after setting the
	 * CASH_OUT operation.
	 */
	private void onRetirar(Notification aNotification, Person aUsuario)
	{
		MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
				getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "CashOutMoney");
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.CASH_OUT);
		Intent i = new Intent(getActivity(), ActivityCashout.class);
		i.putExtra("EXTRA_QUANTITY", aNotification.getAmount());
		startActivityForResult(i, RESULT_CASHOUT);
	}

	/**
	 * Skips the message screen. The server call is made at once, and its reply in myHandler opens
	 * the confirmation screen.
	 */
	protected void onConfirmarEnvio(Notification aNotification, Person aUsuario)
	{
		MoneyUtils.getInstance().pushEvent(MoneyUtils.TAG_MANAGER_EVENT.notificationsAction, MoneyUtils.TAG_MANAGER_KEYS.screenName.name(),
				getScreenName(), MoneyUtils.TAG_MANAGER_KEYS.actionName.name(), "ConfirmSendMoney_Money");
		MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.ENVIO);
		MoneyUtils.getInstance().getListPersonsOperation().clear();
		MoneyUtils.getInstance().setCurrentQuantity(aNotification.getAmount());
		MoneyUtils.getInstance().getListPersonsOperation().add(aUsuario);
		MoneyUtils.getInstance().getCommMgr()
				.startSendMoneyPending(aNotification.getIdExt(), myHandler, PETICION_START_SEND_MONEY_PENDING, getActivity(), null);
	}

	public String formatNotificationDate(Date date)
	{
		return ourSimpleDateFormat.format(date);
	}

	protected void filter()
	{
		List<Notification> lista = new ArrayList<Notification>();
		if (myNotifications != null)
		{
			for (Notification item : myNotifications)
			{
				if (item != null)
				{
					if (myMode == MODE.TODO) lista.add(item);
					else if (myMode == MODE.MOVIMIENTOS_SVA)
					{
						if (item.getTipo().equalsIgnoreCase("MONEYRECEIVED")
								|| item.getTipo().equalsIgnoreCase("SENTMONEYTOYAAPUSER")) lista.add(item);
					}
					else if (myMode == MODE.OTROS)
					{
						if (item.getTipo().equalsIgnoreCase("BALANCEOVER750") || item.getTipo().equalsIgnoreCase("CONTINUESENDMONEY")
								|| item.getTipo().equalsIgnoreCase("OTHERS") || item.getTipo().equalsIgnoreCase("REQUESTRECEIVED")
								|| item.getTipo().equalsIgnoreCase("REQUESTREJECTEDBYDESTINATION")
								|| item.getTipo().equalsIgnoreCase("REQUESTREJECTEDBYME") || item.getTipo().equalsIgnoreCase("REQUESTSENT")) lista
								.add(item);
					}
				}
			}
			// Copies into a new array of the exact size, so the adapter's count matches the number
			// of kept items.
			myNotificationsFiltered = new Notification[lista.size()];
			for (int i = 0; i < lista.size(); i++)
			{
				myNotificationsFiltered[i] = lista.get(i);
			}
		}
	}

	/**
	 * Syncs the selected state of all three buttons with myMode and refilters; callers still have
	 * to call notifyDataSetChanged.
	 */
	protected void updateButtons()
	{
		myButtonMovimientosSVA.setSelected(myMode == MODE.MOVIMIENTOS_SVA);
		myButtonOtros.setSelected(myMode == MODE.OTROS);
		myButtonTodo.setSelected(myMode == MODE.TODO);
		filter();
	}

	/**
	 * When checkSingletonStatus returns false, the menu, title and adapter setup are all skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkSingletonStatus()) return;
		setHasOptionsMenu(true);
		getActivity().getActionBar().setTitle(R.string.fragment_notificaciones);
		myAdapter = new NotificationsAdapter();
		clearFragmentIntent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.notificaciones, container, false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	};

	/**
	 * Views are found through the activity, not the fragment's own root. The adapter is attached
	 * before the first refresh so the reply has somewhere to show.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		MoneyUtils.getInstance().pushEventOpenScreen("Notifications-all");
		myButtonMovimientosSVA = (ImageButton) getActivity().findViewById(R.id.buttonEnvio);
		myButtonOtros = (ImageButton) getActivity().findViewById(R.id.buttonRecepcion);
		myButtonTodo = (ImageButton) getActivity().findViewById(R.id.buttonTodo);
		myListView = (ListView) getActivity().findViewById(android.R.id.list);
		myListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			private int currentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				currentScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Load the next page when nearing the end of the list and the server reports more items
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 2)
						&& myMoreToken != null
						&& myMoreToken.getDateTime() != -1
						&& myMoreToken.getNotificationId() != -1)
				{
					refrescarLista(false);
				}
			}
		});
		myListView.setAdapter(myAdapter);
		myButtonMovimientosSVA.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventOpenScreen("Notifications-money");
				myMode = MODE.MOVIMIENTOS_SVA;
				updateButtons();
				myAdapter.notifyDataSetChanged();
			}
		});
		myButtonOtros.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventOpenScreen("Notifications-info");
				myMode = MODE.OTROS;
				updateButtons();
				myAdapter.notifyDataSetChanged();
			}
		});
		myButtonTodo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MoneyUtils.getInstance().pushEventOpenScreen("Notifications-all");
				myMode = MODE.TODO;
				updateButtons();
				myAdapter.notifyDataSetChanged();
			}
		});
		myButtonTodo.setSelected(true);
		updateButtons();
		refrescarLista(true);
	}

	/**
	 * A full refresh clears the token and the pages before asking for the first page with -1L and
	 * -1. Otherwise it requests the page after the token's date and id.
	 */
	private void refrescarLista(boolean aFromTheBeginning)
	{
		if (aFromTheBeginning)
		{
			myMoreToken = null;
			myNotifications = null;
		}
		if (myMoreToken == null) MoneyUtils.getInstance().getCommMgr()
				.getNotificationList(-1L, -1, myHandler, PETICION_GET_NOTIFICACION_LIST, getActivity(), null);
		else
		{
			MoneyUtils
					.getInstance()
					.getCommMgr()
					.getNotificationList(myMoreToken.getDateTime(), myMoreToken.getNotificationId(), myHandler,
							PETICION_GET_NOTIFICACION_LIST, getActivity(), null);
			myMoreToken = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Reloads on return only if the base class reports a stored result whose request code is the
	 * confirmation or accept-request code.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (!checkSingletonStatus()) return;
		getActivity().getActionBar().setTitle(R.string.fragment_notificaciones);
		if (onResumeResult() && getResult() != null
				&& (getRequestCode() == ACTIVITY_RESULT_CONFIRMACION || getRequestCode() == RESULT_MESSAGE_ACCEPT_REQUEST))
		{
			refrescarLista(true);
		}
	}

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment. Every comm request in this fragment passes it as the callback.
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Generic handling runs first for every message, before the request-specific branches
			// below.
			MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, getActivity());
			// Only list responses reach this branch, because arg1 carries the request code. It
			// accepts what 1000, or what 1001 when isValidResponse approves the message.
			if (msg.arg1 == PETICION_GET_NOTIFICACION_LIST
					&& (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr()
							.isValidResponse(msg))))
			{
				Response response = (Response) msg.obj;
				// A successful list fetch clears the stored notification count and the badge to 0.
				MoneyUtils.getInstance().setNotificationCount(0);
				MoneyUtils.setBadge(getMainActivity(), 0);
				Notification[] notificationsTemp = response.getListNotifications();
				// Append the received page to the notifications already loaded
				if (myNotifications != null)
				{
					int i;
					int counter = 0;
					// Sized to hold both arrays, so 20 loaded plus a page of 10 gives 30, with the
					// new page after the old one.
					Notification[] newArray = new Notification[myNotifications.length + notificationsTemp.length];
					for (i = 0; i < myNotifications.length; i++)
					{
						newArray[i] = myNotifications[i];
						counter++;
					}
					for (i = 0; i < notificationsTemp.length; i++)
					{
						newArray[counter] = notificationsTemp[i];
						counter++;
					}
					myNotifications = newArray;
				}
				else myNotifications = notificationsTemp;
				// A null token, or one with -1 fields, stops the scroll listener from asking for
				// more pages.
				myMoreToken = response.getMoreToken();
				filter();
				myAdapter.notifyDataSetChanged();
			}
			else if (msg.what == 1001 && !MoneyUtils.getInstance().getCommMgr().isValidResponse(msg))
			{
				// Every 1001 message not taken by the list branch above and not approved by
				// isValidResponse lands here, ahead of the per-request branches below.
				MoneyUtils.getInstance().getCommMgr().showToastError(getActivity(), msg.obj);
			}
			else if (msg.arg1 == PETICION_START_SEND_MONEY_PENDING)
			{
				// Reached by a 1000 reply, a 1001 that isValidResponse approves, or any other what
				// value. It stores the reply and opens the confirmation screen, whose OK result
				// triggers a full refresh.
				myResponse = (Response) msg.obj;
				Intent intent = new Intent(getActivity(), ActivityConfirmacionEnvioSolicitud.class);
				intent.putExtra("EXTRA_MESSAGE", getString(R.string.mensaje_envio_no_yaap));
				MoneyUtils.getInstance().setResponse(myResponse);
				startActivityForResult(intent, ACTIVITY_RESULT_CONFIRMACION);
			}
			else if (msg.arg1 == PETICION_CANCEL_RECEIVED_REQUEST
					|| msg.arg1 == PETICION_REPEAT_NOTIFICATION
					|| msg.arg1 == PETICION_CANCELAR_NOTIFICATION)
			{
				// The success dialog appears only for 1000, but the list is reloaded for any reply
				// that reaches this branch.
				if (msg.what == 1000) showOperationOk();
				refrescarLista(true);
			}
			else if (msg.arg1 == PETICION_ACCEPT_REQUEST_RECEIVED)
			{
				// Shows the message chosen in onActivityResult, held in myMessageResponse, on the
				// confirmation screen.
				if (msg.what == 1000
						|| (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))
				{
					myResponse = (Response) msg.obj;
					Intent intent = new Intent(getActivity(), ActivityConfirmacionEnvioSolicitud.class);
					intent.putExtra("EXTRA_MESSAGE", myMessageResponse);
					MoneyUtils.getInstance().setResponse(myResponse);
					startActivityForResult(intent, ACTIVITY_RESULT_CONFIRMACION);
				}
			}
			else if (msg.arg1 == PETICION_REPLY_SEND_MONEY_RECEIVED)
			{
				// Only an accepted reply reloads the list; other outcomes leave it unchanged.
				if (msg.what == 1000
						|| (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))
				{
					refrescarLista(true);
				}
			}
		}
	};
}
