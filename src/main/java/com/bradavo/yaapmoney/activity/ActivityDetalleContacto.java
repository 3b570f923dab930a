/*
 * Shows one contact's detail screen: a photo or initials, a block toggle, send and request
 * buttons, and a paged list of past transactions with that contact. onCreate takes the contact
 * from the MoneyUtils singleton, builds the views and asks the comm manager for the first history
 * page. Replies arrive in myHandler, tagged in msg.arg1 with a PETICION_ code. History replies are
 * appended to myTxHistory, refiltered into myTxHistoryFiltered and shown through HistoricoAdapter.
 * Scrolling near the end requests the next page with myNextToken, and block or unblock replies
 * replace myContact and refresh the icon, the rings and the rows.
 */
package com.bradavo.yaapmoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.MoneyUtils;
import com.bradavo.yaapmoney.Person;
import com.bradavo.yaapmoney.R;
import com.bradavo.yaapmoney.comm.Response;
import com.bradavo.yaapmoney.widgets.RingDrawable;
import com.bradavo.yaapmoney.widgets.RingView;

import java.util.ArrayList;
import java.util.List;

public class ActivityDetalleContacto extends AbstractListActivity {

    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

    /**
     * Request codes passed with each comm call and returned in msg.arg1 so myHandler can tell
     * replies apart; they must stay distinct from each other.
     */
    private static final int PETICION_GET_TX_HISTORY = 0;
    private static final int PETICION_BLOCK = 1;
    private static final int PETICION_UNBLOCK = 2;

    private ListView myListView;
    TextView myTextViewInitials;
    ImageViewRounded myImageViewContact;
    Person myContact;
    private ImageView myImageViewBlock;
    /**
     * Every history page received so far, in arrival order; null until the first reply arrives.
     */
    protected Response.Txn[] myTxHistory;
    /**
     * Subset of myTxHistory holding only the six transaction types HistoricoAdapter can draw;
     * rebuilt by filter() after each page, and null until then, which the adapter counts as zero
     * rows.
     */
    protected Response.Txn[] myTxHistoryFiltered;

    protected HistoricoAdapter myAdapter;
    /**
     * Paging cursor from the last history reply; it is set to null while a next-page request is
     * pending, so scroll events cannot send the same request twice.
     */
    protected Response.NextToken myNextToken;

    /**
     * Background rings of the send and request buttons, animated only while the contact is not
     * blocked.
     */
    protected RingDrawable myRingDrawableEnviar;
    protected RingDrawable myRingDrawableSolicitar;
    private RingView myRingViewEnviar;
    private RingView myRingViewSolicitar;

    /**
     * Runs on the main thread for every comm reply; the generic processing in MoneyUtils goes
     * first, then arg1 and what pick exactly one branch below.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            MoneyUtils.getInstance().processGenericHandlerMessage(msg, this, ActivityDetalleContacto.this);
            // what 1000: response received, what 1001: error response
            if (msg.arg1 == PETICION_GET_TX_HISTORY && (msg.what == 1000 || (msg.what == 1001 && MoneyUtils.getInstance().getCommMgr().isValidResponse(msg)))) {
                Response response = (Response) msg.obj;
                Response.Txn[] historyTemp = response.getTxn();
                // For a later page, the old entries and then the new ones are copied into a fresh
                // array, e.g. 20 held plus 20 received gives 40 with the new page at the end.
                if (myTxHistory != null) {
                    Response.Txn[] newArray = new Response.Txn[myTxHistory.length + historyTemp.length];
                    int counter = 0;
                    for (int i = 0; i < myTxHistory.length; i++) {
                        newArray[counter++] = myTxHistory[i];
                    }
                    for (int i = 0; i < historyTemp.length; i++) {
                        newArray[counter++] = historyTemp[i];
                    }
                    myTxHistory = newArray;
                } else {
                    myTxHistory = historyTemp;
                }
                // Storing the new token re-arms paging in onScroll; a reply without one ends
                // paging for this screen.
                myNextToken = response.getNextToken();
                filter();
                myAdapter.notifyDataSetChanged();
            } else if ((msg.arg1 == PETICION_BLOCK || msg.arg1 == PETICION_UNBLOCK) && msg.what == 1000) {
                MoneyUtils.getInstance().processUserInfo((Response) msg.obj);
                // If the refreshed data no longer contains the contact, the screen keeps the old
                // Person and gives no feedback.
                Person p = MoneyUtils.getInstance().getYaapUser(myContact.getIdYaap());
                if (p != null) {
                    if (msg.arg1 == PETICION_BLOCK) {
                        MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AcceptBlock", true, msg);
                    } else if (msg.arg1 == PETICION_UNBLOCK) {
                        MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AcceptUnblock", true, msg);
                    }
                    myContact = p;
                    myAdapter.notifyDataSetChanged();
                    updateBlockedIcon();
                    // The popup text follows the refreshed blocked flag of p, not which of the two
                    // requests was sent.
                    MoneyUtils.getInstance().showPopup(getString(p.isBlocked() ? R.string.activity_detalle_blocked : R.string.activity_detalle_unblocked), ActivityDetalleContacto.this);
                }
            } else {
                // Reached by block and unblock errors and by history replies with what 1001 that
                // isValidResponse rejected; any other what value gets the generic communication
                // error instead.
                if (msg.what == 1001) {
                    if (msg.arg1 == PETICION_BLOCK) {
                        MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AcceptBlock", true, msg);
                    } else if (msg.arg1 == PETICION_UNBLOCK) {
                        MoneyUtils.getInstance().pushEventServerResponse(getScreenName(), "AcceptUnblock", true, msg);
                    }
                    MoneyUtils.getInstance().getCommMgr().showToastError(ActivityDetalleContacto.this, msg.obj);
                } else {
                    MoneyUtils.getInstance().showErrorComm(msg, ActivityDetalleContacto.this);
                }

            }
        }

        ;
    };

    @Override
    protected void onResume() {
        super.onResume();
        // When the singleton check fails the method returns early; on success it also does nothing
        // further.
        if (!checkSingletonStatus()) {
            return;
        }
    }

    /**
     * The block button is visible only for Yaap contacts and shows the unblock icon while blocked,
     * i.e. the action a tap would take; the button rings stop while blocked and run otherwise.
     * Needs both the view and the contact, so it does nothing if called before onCreate sets them.
     */
    protected void updateBlockedIcon() {
        if (myImageViewBlock != null && myContact != null) {
            try {
                myImageViewBlock.setVisibility(myContact.isYaap() ? View.VISIBLE : View.INVISIBLE);
                myImageViewBlock.setImageResource(myContact.isBlocked() ? R.drawable.ic_contact_unblock : R.drawable.ic_contact_block);
                if (myContact.isBlocked()) {
                    myRingDrawableEnviar.stop();
                    myRingDrawableSolicitar.stop();
                } else {
                    myRingDrawableEnviar.start();
                    myRingDrawableSolicitar.start();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Rebuilds the filtered array from the whole history each time, keeping only the types handled
     * by getView; when myTxHistory is null the previous filtered array is left as it is.
     */
    protected void filter() {
        List<Response.Txn> lista = new ArrayList<Response.Txn>();
        if (myTxHistory != null) {
            for (Response.Txn item : myTxHistory) {
                if (item.getTxnType().equals("LO2OPE00049") || item.getTxnType().equals("LO2OPE00046") || item.getTxnType().equals("LO2OPE00035") || item.getTxnType().equals("LO2OPE00050") || item.getTxnType().equals("LO2OPE00044") || item.getTxnType().equals("LO2OPE00021")) {
                    lista.add(item);
                }
            }
            myTxHistoryFiltered = new Response.Txn[lista.size()];
            for (int i = 0; i < lista.size(); i++) {
                myTxHistoryFiltered[i] = lista.get(i);
            }
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Screen name sent with every analytics event here; it is read at call time, so events after a
     * block or unblock report the new state.
     */
    protected String getScreenName() {
        String retorno = "UserDetail-registered";
        if (myContact != null && myContact.isBlocked()) {
            retorno = "UserDetail-unregistered";
        }
        return retorno;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the singleton check fails, no layout is set and none of the fields below are
        // initialised.
        if (!checkSingletonStatus()) {
            return;
        }

        setContentView(R.layout.detalle_contacto);

        myRingViewEnviar = (RingView) findViewById(R.id.buttonEnviar);
        myRingViewSolicitar = (RingView) findViewById(R.id.buttonSolicitar);
        try {
            // The button backgrounds are cast to RingDrawable so updateBlockedIcon can start and
            // stop them.
            myRingDrawableEnviar = (RingDrawable) myRingViewEnviar.getBackground();
            myRingDrawableSolicitar = (RingDrawable) myRingViewSolicitar.getBackground();
        } catch (Exception e) {

        }
        myImageViewBlock = (ImageView) findViewById(R.id.imageViewBlock);

        myAdapter = new HistoricoAdapter();
        myListView = (ListView) findViewById(android.R.id.list);
        myListView.setAdapter(myAdapter);

        // The contact comes from the selection stored in MoneyUtils; with no selection, the title,
        // the block icon setup, the photo and the history request are all skipped.
        if (MoneyUtils.getInstance().getContactSelected() != null) {
            myContact = MoneyUtils.getInstance().getContactSelected();

            MoneyUtils.getInstance().pushEventOpenScreen(getScreenName());
            updateBlockedIcon();
            setTitle(MoneyUtils.getNameFromPerson(myContact));
        }

        myTextViewInitials = (TextView) findViewById(R.id.textViewInitials);
        myImageViewContact = (ImageViewRounded) findViewById(R.id.imageViewOrigen);
        float density = getResources().getDisplayMetrics().density;
        // Ring width of three density-independent pixels, e.g. density 2.0 gives Math.round(6.0) =
        // 6 pixels.
        int ring = Math.round(3F * density);
        myImageViewContact.setRing(ring);
        boolean foto = false;
        if (myContact != null) {
            myImageViewBlock.setImageResource(myContact.isBlocked() ? R.drawable.ic_contact_unblock : R.drawable.ic_contact_block);
            myImageViewBlock.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onImageBlockClicked();
                }
            });
            // A big photo uploaded to Yaap wins; otherwise the source depends on the contact type:
            // Facebook uses the cached big image or downloads it into the view, an agenda contact
            // only if it has one, and Twitter always downloads.
            if (myContact.isYaapBigPhotoDownloaded()) {
                myImageViewContact.setImageDrawable(myContact.getImageYaapUploadedBig());
                foto = true;
            } else {
                if (myContact.getType() == Person.TYPE.FACEBOOK) {
                    foto = true;
                    if (myContact.isBigPhotoDownloaded()) {
                        myImageViewContact.setImageDrawable(myContact.getImageBig());
                    } else {
                        myContact.downloadFBBigImage(myImageViewContact);
                    }
                } else if (myContact.getType() == Person.TYPE.AGENDA) {
                    if (myContact.getImageBig() != null) {
                        foto = true;
                        myImageViewContact.setImageDrawable(myContact.getImageBig());
                    }
                } else if (myContact.getType() == Person.TYPE.TWITTER) {
                    foto = true;
                    myContact.downloadTWBigImage(myImageViewContact);
                }
            }
            // Exactly one of the photo view and the initials text stays visible, chosen by whether
            // a photo source was found above.
            if (foto) {
                myTextViewInitials.setVisibility(View.GONE);
            } else {
                myImageViewContact.setVisibility(View.GONE);
                String ini = MoneyUtils.getInitials(myContact);
                myTextViewInitials.setText(ini);
            }
        }

        findViewById(R.id.buttonEnviar).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onEnviar();
            }

            ;
        });
        findViewById(R.id.buttonSolicitar).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onSolicitar();
            }

            ;
        });

        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page when the list gets near its end
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
                    // Paging needs a token with a filled txnInsert that MoneyUtils.isMoreData
                    // accepts; e.g. with 20 rows, first visible 15 and 4 shown, 19 >= 18 passes
                    // the distance test.
                    if (myNextToken != null) {
                        if (MoneyUtils.filledString(myNextToken.getTxnInsert())) {
                            if (MoneyUtils.isMoreData(myNextToken)) {
                                MoneyUtils.getInstance().getCommMgr().getTxHistory(Integer.parseInt(myContact.getIdYaap()), null, null, -1d, -1d, myNextToken.getTxnDate(), myNextToken.getTxnInsert(), myNextToken.getTxnNumber(), myHandler, PETICION_GET_TX_HISTORY, ActivityDetalleContacto.this, null);
                                // Clearing the token stops further scroll events from requesting
                                // again until myHandler stores the next token.
                                myNextToken = null;
                            }
                        }
                    }
                }
            }
        });
        // The id must be non-empty and not the literal text "null" before Integer.parseInt runs;
        // the first page is requested with no cursor values, unlike the paging call.
        if (myContact != null && MoneyUtils.filledString(myContact.getIdYaap()) && !myContact.getIdYaap().equals("null")) {
            MoneyUtils.getInstance().getCommMgr().getTxHistory(Integer.parseInt(myContact.getIdYaap()), null, null, -1d, -1d, null, null, -1, myHandler, PETICION_GET_TX_HISTORY, this, null);
        }
    }

    /**
     * Unblocking is sent at once, while blocking first asks for confirmation in a dialog naming
     * the contact. Only reachable through the listener set in onCreate when myContact is non-null.
     */
    protected void onImageBlockClicked() {
        if (myContact.isBlocked()) {
            MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "UnblockUser");
            // The code returns as msg.arg1 and selects the branch taken in myHandler.
            MoneyUtils.getInstance().getCommMgr().unBlockYaapContact(myContact.getIdYaap(), myHandler, PETICION_UNBLOCK, this, null);
        } else {
            MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "BlockUser");
            new AlertDialog.Builder(ActivityDetalleContacto.this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.activity_detalle_contact_question_block, myContact.getName())).setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "AcceptBlock");
                    // The code returns as msg.arg1 and selects the branch taken in myHandler.
                    MoneyUtils.getInstance().getCommMgr().blockYaapContact(myContact.getIdYaap(), myHandler, PETICION_BLOCK, ActivityDetalleContacto.this, null);
                }

                ;
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    MoneyUtils.getInstance().pushEventButtonClick(getScreenName(), "CancelUnblock");
                }

                ;
            }).show();
        }
    }

    /**
     * Acts only for a present, unblocked contact: it stores the request operation and the contact
     * in MoneyUtils and closes this screen.
     */
    protected void onSolicitar() {
        if (checkSingletonStatus()) {
            if (myContact != null && !myContact.isBlocked()) {
                MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.SOLICITUD_1_1);
                MoneyUtils.getInstance().setDetailContact(myContact);
                finish();
            }
        }
    }

    /**
     * Same as onSolicitar, but stores the send operation.
     */
    protected void onEnviar() {
        if (checkSingletonStatus()) {
            if (myContact != null && !myContact.isBlocked()) {
                MoneyUtils.getInstance().setCurrentOperation(MoneyUtils.CURRENT_OPERATION.ENVIO);
                MoneyUtils.getInstance().setDetailContact(myContact);
                finish();
            }
        }
    }

    /**
     * Marks the result as cancelled and sets the reverse slide animation before the default back
     * handling finishes the activity.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED, null);
        overridePendingTransition(R.anim.previn, R.anim.prevout);
        super.onBackPressed();
    }

    /**
     * Looks up the common row views of one inflated row; findViewById gives null for an id the
     * layout lacks, so each branch of getView touches only the views its layout provides.
     */
    class ViewHolderGenerico {
        protected TextView myTextViewQuien;
        protected TextView myTextViewCuando;
        protected TextView myTextViewCantidad;
        protected TextView myTextViewMensaje;
        protected ImageViewRounded myImageViewFoto;

        public ViewHolderGenerico(View aView) {
            myTextViewQuien = (TextView) aView.findViewById(R.id.textViewQuien);
            myTextViewCuando = (TextView) aView.findViewById(R.id.textViewCuando);
            myTextViewCantidad = (TextView) aView.findViewById(R.id.textViewCantidad);
            myTextViewMensaje = (TextView) aView.findViewById(R.id.textViewMensaje);
            myImageViewFoto = (ImageViewRounded) aView.findViewById(R.id.imageViewFoto);
        }

        public TextView getTextViewQuien() {
            return myTextViewQuien;
        }

        public void setTextViewQuien(TextView aMyTextViewQuien) {
            myTextViewQuien = aMyTextViewQuien;
        }

        public TextView getTextViewCuando() {
            return myTextViewCuando;
        }

        public void setTextViewCuando(TextView aMyTextViewCuando) {
            myTextViewCuando = aMyTextViewCuando;
        }

        public TextView getTextViewCantidad() {
            return myTextViewCantidad;
        }

        public void setTextViewCantidad(TextView aMyTextViewCantidad) {
            myTextViewCantidad = aMyTextViewCantidad;
        }

        public TextView getTextViewMensaje() {
            return myTextViewMensaje;
        }

        public void setTextViewMensaje(TextView aMyTextViewMensaje) {
            myTextViewMensaje = aMyTextViewMensaje;
        }

        public ImageViewRounded getImageViewFoto() {
            return myImageViewFoto;
        }

        public void setImageViewFoto(ImageViewRounded aMyImageViewFoto) {
            myImageViewFoto = aMyImageViewFoto;
        }
    }

    /**
     * Draws myTxHistoryFiltered; positions index straight into that array and double as item ids.
     */
    class HistoricoAdapter extends BaseAdapter {
        public int getCount() {
            return (myTxHistoryFiltered != null ? myTxHistoryFiltered.length : 0);
        }

        public Object getItem(int position) {
            return myTxHistoryFiltered[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Always inflates a fresh row rather than reusing convertView, because the layout depends
         * on the transaction type; the holder is never attached to the view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View retorno = convertView;
            ViewHolderGenerico holder;
            Response.Txn txn = (Response.Txn) getItem(position);

            // The counterpart's numeric user id is turned into a string to find the Person;
            // without user info, or with no match, a send or receive row falls to the error row.
            Person usuario = null;
            if (txn.getYaapUserInfo() != null) {
                String idYaap = txn.getYaapUserInfo().getUserId() + "";
                usuario = MoneyUtils.getInstance().findYaapUser(idYaap);
            }
            if (txn.getTxnType().equals("LO2OPE00044") || txn.getTxnType().equals("LO2OPE00021")) {
                // Cash-in
                retorno = getLayoutInflater().inflate(R.layout.historico_row_cashin, parent, false);
                holder = new ViewHolderGenerico(retorno);
                holder.getTextViewMensaje().setText(getString(R.string.fragment_historico_cashin));
            } else if (txn.getTxnType().equals("LO2OPE00046") || txn.getTxnType().equals("LO2OPE00035")) {
                // Cash-out
                retorno = getLayoutInflater().inflate(R.layout.historico_row_cashout, parent, false);
                holder = new ViewHolderGenerico(retorno);
                holder.getTextViewMensaje().setText(getString(R.string.fragment_historico_cashout, MoneyUtils.formatDecimalAsString(Math.abs(txn.getAmount().doubleValue()))));
            } else if (txn.getTxnType().equals("LO2OPE00049") || txn.getTxnType().equals("LO2OPE00050")) {
                // Envio o Recibo
                if (usuario != null) {
                    // Type 49 gets a minus sign and "a ", type 50 "de "; the amount is printed as
                    // its absolute double value, so -12.5 on a type 49 shows "-12.5€" and 7 on a
                    // type 50 shows "7.0€".
                    String simbolo = "";
                    String ade = "";
                    if (txn.getTxnType().equals("LO2OPE00049")) {
                        simbolo = "-";
                        ade = "a ";
                        retorno = getLayoutInflater().inflate(R.layout.historico_row_envio, parent, false);
                    } else if (txn.getTxnType().equals("LO2OPE00050")) {
                        simbolo = "";
                        ade = "de ";
                        retorno = getLayoutInflater().inflate(R.layout.historico_row_recepcion, parent, false);
                    }
                    holder = new ViewHolderGenerico(retorno);
                    holder.getTextViewCantidad().setText(simbolo + Math.abs(txn.getAmount().doubleValue()) + "€");
                    holder.getTextViewQuien().setText(ade + usuario.getName() + " " + (usuario.getMiddleName() != null ? usuario.getMiddleName() : ""));
                    // The date is joined from characters 0-4, 4-6 and 6-8, so "AAAABBCC" becomes
                    // "AAAA-BB-CC"; a confirmation date shorter than eight characters throws here.
                    String cuando = txn.getConfirmationDate().substring(0, 4) + "-" + txn.getConfirmationDate().substring(4, 6) + "-" + txn.getConfirmationDate().substring(6, 8);
                    if (MoneyUtils.filledString(txn.getTxnTime())) {
                        // Hours and minutes of the time, e.g. "104207" becomes "10:42" (the
                        // HHmmss History reads); a non-empty value shorter than four characters throws.
                        cuando += " " + txn.getTxnTime().substring(0, 2) + ":" + txn.getTxnTime().substring(2, 4);
                    }
                    holder.getTextViewCuando().setText(cuando);
                    holder.getTextViewMensaje().setText(txn.getTxnDescription());
                    // The small image is preferred and the big one used as fallback; with neither,
                    // the row keeps its layout's default image.
                    Drawable foto = usuario.getImageSmall();
                    if (foto == null) {
                        foto = usuario.getImageBig();
                    }
                    if (foto != null) {
                        holder.getImageViewFoto().setImageDrawable(foto);
                    }
                } else {
                    retorno = getLayoutInflater().inflate(R.layout.row_error, parent, false);
                    TextView tv = (TextView) retorno.findViewById(R.id.textViewError);
                    tv.setText("Error:" + txn.getTxnType());
                }
            } else {
                retorno = getLayoutInflater().inflate(R.layout.row_error, parent, false);
                TextView tv = (TextView) retorno.findViewById(R.id.textViewError);
                tv.setText("Error:" + txn.getTxnType());
            }
            // Rows of a blocked contact are faded; since rows are inflated fresh, the
            // notifyDataSetChanged after a block change redraws every row with the new state.
            if (myContact.isBlocked()) {
                retorno.setAlpha(0.2f);
            }
            return retorno;
        }
    }
}
