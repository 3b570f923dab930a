/*
 * Exercises the notifications list, the bell and its badge, the money history and push messages
 * from end to end. Each test makes fresh users on the server through Users and seeds requests or
 * sends as plain HTTP calls. It then drives the app through a Host and checks both the screen text
 * and what the server holds. The helpers request, send and notes act on the server directly as one
 * user. The helpers message and confirm walk the app's own screens, so they may only be called
 * while the app shows the screen they begin on. The helpers lastBadge and push read and feed the
 * broadcasts that Robolectric records.
 */
package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.bradavo.yaapmoney.activity.ActivityConfirmacionEnvioSolicitud;
import com.bradavo.yaapmoney.activity.ActivityDetalleContacto;
import com.bradavo.yaapmoney.activity.ActivityEnvioSolicitudOk;
import com.bradavo.yaapmoney.activity.ActivityMensajeRespuesta;
import com.bradavo.yaapmoney.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Notifications (drawer 6, bell), history (drawer 7) and push, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotificationsTest {

    /** Types a message in ActivityMensajeRespuesta and sends it. */
    private static void message(Host h, String text) {
        // The caller must already have opened the reply screen, as a tap on Pagar, Rechazar,
        // Recordar, Cancelar or Responder does in the tests.
        h.current(ActivityMensajeRespuesta.class);
        h.type("editTextMensaje", text).click("buttonOk");
    }

    private static void request(Users from, Users to, double amount, String msg) {
        // The amount is a double, so it is written as, for example, "3.0". Because there is a
        // single contact, totalAmount and that contact's amount always match: request(beto, ana,
        // 3, "Taxi") posts totalAmount "3.0" and one EMAIL contact with Ana's address and amount
        // "3.0".
        from.post("/rest/private/money/requestMoney", "{\"message\":\"" + msg + "\",\"totalAmount\":\"" + amount
                + "\",\"contacts\":[{\"contactType\":\"EMAIL\",\"contactCode\":\"" + to.email + "\",\"amount\":\"" + amount + "\"}]}");
    }

    private static void send(Users from, String email, double amount, String msg) {
        // The address does not have to belong to a user yet: pendingSendConfirmed sends to an
        // address that nobody owns at that moment.
        from.call("/rest/private/money/sendMoneyInducido", true, "contactType", "EMAIL", "contactCode", email,
                "amount", amount + "", "message", msg);
    }

    private static String notes(Users u) {
        // This returns the raw body of u's notification list, which the tests search with contains
        // instead of parsing it.
        return u.call("/rest/private/notification/getNotificationList", true);
    }

    /** Confirms on the confirmation screen and closes the OK screen. */
    private static void confirm(Host h) {
        // These steps must run in this order: the confirmation screen, then "Confirmar", then the
        // OK screen, then "Aceptar", and last the return to MainActivity.
        h.current(ActivityConfirmacionEnvioSolicitud.class);
        h.clickText("Confirmar");
        h.current(ActivityEnvioSolicitudOk.class);
        h.clickText("Aceptar");
        h.current(MainActivity.class);
    }

    @Test
    public void requestReceivedPaidAndRejectedShowsInBothHistories() {
        // Ana gets 20 € through her card, and Beto asks her for money twice, so she has two
        // pending requests before the app even starts.
        Users ana = Users.create("Ana").withBalance(20);
        Users beto = Users.create("Beto");
        request(beto, ana, 3, "Taxi");
        request(beto, ana, 4, "Cine");
        Host h = new Host();
        h.login(ana);
        // The options menu item "badge" carries the pending count as its title, which is 2 here,
        // one for each request.
        assertEquals("2", shadowOf(h.current()).getOptionsMenu().findItem(h.id("badge")).getTitle().toString());
        shadowOf(h.current()).clickMenuItem(h.id("campana"));
        h.settle();
        assertTrue(h.screen(), h.screen().contains("Te pide 4,00 €: Cine"));
        assertTrue(h.screen().contains("Te pide 3,00 €: Taxi"));
        // Opening the bell list broadcasts a launcher badge of 0. Because lastBadge keeps the last
        // such broadcast, this reads 0.
        assertEquals(0, lastBadge());

        // Paying takes 4 € from Ana's 20 and gives it to Beto, leaving 16 and 4. The asserts below
        // rely on this to show that the Cine request was the one paid.
        h.clickText("Pagar");
        message(h, "Toma");
        confirm(h);
        assertTrue(h.screen(), h.screen().contains("Solicitud de 4,00 € aceptada: Cine"));
        assertEquals(4.0, beto.balance(), 0.001);
        assertEquals(16.0, ana.balance(), 0.001);

        // The remaining Taxi request is refused. A refusal ends in an "Operación realizada."
        // dialog, not on the confirmation screens that a payment goes through.
        h.clickText("Rechazar");
        message(h, "Hoy no");
        assertTrue(h.screen(), h.screen().contains("Operación realizada."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.screen(), h.screen().contains("Has rechazado la solicitud de 3,00 €: Taxi. Tu respuesta: Hoy no"));
        // The server records the refusal in Beto's own list as well, not only on Ana's screen.
        assertTrue(notes(beto).contains("REQUESTREJECTEDBYDESTINATION"));

        h.drawer(MainActivity.ITEM_HISTORY);
        assertTrue(h.screen(), h.screen().contains("-4,00 €"));
        // A second Host logs Beto in, so the same payment can be seen from his side: it appears as
        // incoming and carries Ana's message "Toma".
        Host hb = new Host();
        hb.login(beto);
        hb.drawer(MainActivity.ITEM_HISTORY);
        assertTrue(hb.screen(), hb.screen().contains("+4,00 €"));
        assertTrue(hb.screen().contains("Toma"));
    }

    @Test
    public void sentRequestRemindedAndCancelled() {
        Users ana = Users.create("Ana");
        Users beto = Users.create("Beto");
        // Ana is now the one asking, so her list shows "Has pedido" together with the Recordar and
        // Cancelar actions.
        request(ana, beto, 5, "Libro");
        Host h = new Host();
        h.login(ana);
        h.drawer(MainActivity.ITEM_NOTIFICATIONS);
        assertTrue(h.screen(), h.screen().contains("Has pedido 5,00 €: Libro"));

        h.clickText("Recordar");
        message(h, "Porfa");
        assertTrue(h.screen(), h.screen().contains("Operación realizada."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The reminder reaches Beto's notifications with Ana's message in its "text" field.
        assertTrue(notes(beto).contains("\"text\":\"Porfa\""));

        h.clickText("Cancelar");
        message(h, "Ya no");
        assertTrue(h.screen(), h.screen().contains("Operación realizada."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // After the cancellation the row no longer offers Recordar.
        assertFalse(h.screen(), h.screen().contains("Recordar"));
        assertTrue(notes(beto).contains("ha cancelado la solicitud: Ya no"));
    }

    @Test
    public void moneyReceivedAnsweredFiltersAndContactDetail() {
        Users ana = Users.create("Ana");
        Users beto = Users.create("Beto").withBalance(10);
        // Beto both sends money and asks for it, so Ana has one row to answer (Responder) and one
        // to pay (Pagar).
        send(beto, ana.email, 2, "Café");
        request(beto, ana, 1, "Pan");
        Host h = new Host();
        h.login(ana);
        h.drawer(MainActivity.ITEM_NOTIFICATIONS);
        assertTrue(h.screen(), h.screen().contains("Responder") && h.screen().contains("Pagar"));
        // The buttonEnvio filter keeps only the money Beto sent and buttonRecepcion only his
        // request. The buttonTodo filter brings both back before the reply is made.
        h.click("buttonEnvio");
        assertTrue(h.screen(), h.screen().contains("Responder") && !h.screen().contains("Pagar"));
        h.click("buttonRecepcion");
        assertTrue(h.screen(), h.screen().contains("Pagar") && !h.screen().contains("Responder"));
        h.click("buttonTodo");

        h.clickText("Responder");
        message(h, "Gracias");
        assertTrue(h.screen(), h.screen().contains("Has respondido a su envío de 2,00 € (Café): Gracias"));
        assertTrue(notes(beto).contains("REPLYSENT"));

        // The photo opens the contact's detail; "Enviar" there takes the contact to Home.
        h.click("imageViewFoto");
        h.current(ActivityDetalleContacto.class);
        assertEquals("Beto Prueba", h.current().getTitle().toString());
        h.click("buttonEnviar");
        h.current(MainActivity.class);
        // Home is in its sending state with the contact already chosen, because the "¿A quién?"
        // prompt is gone.
        assertTrue(h.screen(), h.screen().contains("Desliza para enviar") && !h.screen().contains("¿A quién?"));
    }

    @Test
    public void olderNotificationsLoadAtTheEndOfTheList() {
        Users ana = Users.create("Ana");
        Users beto = Users.create("Beto");
        // This makes twelve requests of 1 € to 12 €, and the one of 1 € is the oldest.
        for (int i = 1; i <= 12; i++) {
            request(beto, ana, i, "Pedido " + i);
        }
        Host h = new Host();
        h.login(ana);
        h.drawer(MainActivity.ITEM_NOTIFICATIONS);
        ListView l = h.current().findViewById(android.R.id.list);
        // Each scroll to the last row is followed by settle, so the load it starts can finish and
        // grow the list. The oldest request only shows after two such rounds.
        for (int i = 0; i < 2; i++) {
            l.setSelection(l.getCount() - 1);
            h.settle();
        }
        assertTrue(h.screen(), h.screen().contains("Te pide 1,00 €: Pedido 1"));
    }

    @Test
    public void pendingSendConfirmed() {
        Users ana = Users.create("Ana").withBalance(20);
        // The address is unique and no user holds it when Ana sends to it. Beto then takes it over
        // with updateEMail, and after that Ana's list offers "Confirmar envío".
        String email = "nuevo" + Host.unique() + "@example.com";
        send(ana, email, 5, "Bienvenida");
        Users beto = Users.create("Beto");
        beto.call("/rest/private/aux/updateEMail", true, "eMail", email);
        Host h = new Host();
        h.login(ana);
        h.drawer(MainActivity.ITEM_NOTIFICATIONS);
        h.clickText("Confirmar envío");
        confirm(h);
        // Confirming credits Beto with the 5 € and takes the row out of Ana's list.
        assertEquals(5.0, beto.balance(), 0.001);
        assertFalse(h.screen(), h.screen().contains("Confirmar envío"));
    }

    @Test
    public void historyFiltersAndRefusalWhileACardIsNotValidated() {
        Users ana = Users.create("Ana").withBalance(20);
        Users beto = Users.create("Beto");
        send(ana, beto.email, 5, "Regalo");
        Host h = new Host();
        h.login(ana);
        h.drawer(MainActivity.ITEM_HISTORY);
        // Ana's history holds the 20 € top-up that withBalance made from her card, as well as the
        // gift to Beto.
        assertTrue(h.screen(), h.screen().contains("Recarga desde tarjeta") && h.screen().contains("Regalo"));
        h.click("buttonEnvio");
        assertTrue(h.screen(), h.screen().contains("-5,00 €") && !h.screen().contains("Recarga desde tarjeta"));
        h.click("buttonRecepcion");
        assertTrue(h.screen(), h.screen().contains("+20,00 €") && !h.screen().contains("Regalo"));

        // Eva adds a card but never verifies it. While that is so, the history is refused and its
        // dialog leads to Settings.
        Users eva = Users.create("Eva");
        eva.call("/rest/private/money/addAccount", true, "alias", "Visa", "accPan", "4548812049409999", "expiryDate", "203012",
                "cvv2", "123", "cardHolderName", eva.nick, "defaultAccount", "true");
        Host he = new Host();
        he.login(eva);
        he.drawer(MainActivity.ITEM_HISTORY);
        assertTrue(he.screen(), he.screen().contains("Para ver tu histórico, primero valida tu tarjeta."));
        he.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Configuración", he.current().getActionBar().getTitle().toString());
    }

    /** The count of the last launcher-badge broadcast. */
    private static int lastBadge() {
        // This scans every recorded broadcast and keeps the count of the last BADGE_COUNT_UPDATE.
        // It returns -1 when none was sent, and also when that broadcast has no badge_count extra.
        int badge = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                badge = i.getIntExtra("badge_count", -1);
            }
        }
        return badge;
    }

    /** A push as GCM delivers it: to the manifest's receiver, which hands it to the app's service. */
    private static void push(Host h, String mensaje, String badge) {
        // Both extras are strings. The receiver turns "2" into the badge count, which lastBadge
        // then reads as 2.
        h.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("mensaje", mensaje).putExtra("badge", badge));
    }

    @Test
    public void pushShowsItsNotificationAndBadgeUnlessSwitchedOff() throws Exception {
        Host h = new Host();
        h.login(Users.create("Ana"));
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push(h, "Beto te pide 3 €", "2");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Beto te pide 3 €", shadowOf(n).getContentText().toString());
        assertEquals(2, lastBadge());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0); // opening it takes it off the bar
        // Sending the content intent acts as a tap on the notification, and it should land on the
        // Notificaciones screen of MainActivity.
        n.contentIntent.send(); // opened from the status bar: the notifications
        h.settle();
        assertEquals("Notificaciones", h.current(MainActivity.class).getActionBar().getTitle());

        h.drawer(MainActivity.ITEM_SETTINGS);
        // Turning the switch off stores false in the preferences. The next push then adds no
        // notification, so the count stays at 1.
        h.click("switchPush");
        assertFalse(MoneyUtils.getSharedPreferencePushEnabled(app));
        push(h, "Otra", "3");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
