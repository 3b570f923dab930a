package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.activity.ActivityConfirmacionEnvioSolicitud;
import com.bradavo.yaapmoney.activity.ActivityContactElegirEmailTelefono;
import com.bradavo.yaapmoney.activity.ActivityDetalleONG;
import com.bradavo.yaapmoney.activity.ActivityImporte;
import com.bradavo.yaapmoney.activity.ActivityEnvioSolicitudOk;
import com.bradavo.yaapmoney.activity.CoachMarkMain;
import com.bradavo.yaapmoney.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;


/** Home: send money, request money, donate to a foundation, as a user does from the default section. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        Agenda.install();
    }

    private static void contact(Users u) {
        Agenda.add(u.nick, u.phone, null);
    }

    /** Slides a finger across the slide-to-confirm button, from its thumb to its other end. */
    private static void slide(Host h) {
        h.slide("buttonOk");
    }

    /** Ticks the row of this name in a list of contacts to pick several. */
    private static void tick(Host h, String name) {
        ListView list = h.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.textView);
            if (t != null && name.contentEquals(t.getText())) {
                row.findViewById(R.id.checkBoxSelected).performClick();
                h.settle();
                return;
            }
        }
        throw new AssertionError("no row " + name + " on " + h.describe());
    }

    /** Picks one contact for a send: the list opens on the app's users, tab 3 is the address book. */
    private static void pick(Host h, int tab, String name) {
        h.click("containerDestino");
        if (tab > 0) {
            ActionBar bar = h.current().getActionBar();
            bar.selectTab(bar.getTabAt(tab));
        }
        h.waitFor(() -> h.screen().contains(name), 10000);
        h.clickText(name);
    }

    /** Slides to send, sees the popup with this text and closes it. */
    private static void refused(Host h, String text) {
        slide(h);
        assertTrue(h.describe(), h.screen().contains(text));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Confirms (with the password when it is asked) and closes the success screen, which shows this. */
    private static void confirm(Host h, String pass, String success) {
        h.current(ActivityConfirmacionEnvioSolicitud.class);
        if (pass != null) {
            h.type("editTextContrasenia", pass);
        }
        h.click("buttonOk");
        h.current(ActivityEnvioSolicitudOk.class);
        assertTrue(h.describe(), h.screen().contains(success));
        h.click("buttonOk");
        h.current(MainActivity.class);
    }

    @Test
    public void sendFiveToAUserWithThePassword() throws Exception {
        Users ana = Users.create("Ana").withBalance(20);
        Users bea = Users.create("Bea");
        contact(bea);
        Host h = new Host();
        h.login(ana);
        h.click("buttonEnviar");
        pick(h, 0, bea.nick);
        h.click("buttonMoney1").type("editTextMensaje", "Las entradas");
        // Six idle minutes, then a touch: the confirmation asks for the password again.
        Field idle = MoneyUtils.class.getDeclaredField("myLastUserInteraction");
        idle.setAccessible(true);
        idle.setLong(MoneyUtils.getInstance(), System.currentTimeMillis() - 6 * 60 * 1000);
        h.current().onUserInteraction();
        slide(h);
        h.current(ActivityConfirmacionEnvioSolicitud.class);
        assertTrue(h.describe(), h.screen().contains("5,00 €") && h.screen().contains(bea.nick));
        h.type("editTextContrasenia", "otra1234").click("buttonOk");
        assertEquals("La contraseña no es correcta.", ShadowToast.getTextOfLatestToast());
        confirm(h, ana.pass, "Has enviado");
        assertEquals(15, ana.balance(), 0.001);
        assertEquals(5, bea.balance(), 0.001);
        ListView drawer = h.view("drawer_list");
        drawer.performItemClick(null, 2, 0); // the drawer's "Saldo", below its header
        h.current(CoachMarkMain.class).onUserInteraction();
        h.current(MainActivity.class);
        assertTrue(h.describe(), h.screen().contains("15,00"));
    }

    @Test
    public void sendToSomeoneNotYetAUserIsPending() {
        Users ana = Users.create("Ana").withBalance(20);
        String email = "carla" + Host.unique() + "@example.com";
        Agenda.add("Carla", "7" + Host.unique(), email);
        Host h = new Host();
        h.login(ana);
        h.click("buttonEnviar");
        pick(h, 3, "Carla");
        h.current(ActivityContactElegirEmailTelefono.class); // a phone and an e-mail: she is sent to one
        h.clickText(email);
        h.current(MainActivity.class);
        h.click("buttonMoney2");
        refused(h, "Escribe un mensaje.");
        h.type("editTextMensaje", "Tu parte");
        slide(h);
        confirm(h, null, "Carla");
        assertEquals(20, ana.balance(), 0.001);
        // Carla joins: Ana is asked to go on with the send.
        ana.call("/rest/public/user/registerUser", false, "eMail", email, "userPass", "secreto1",
                "phoneNumber", "7" + Host.unique(), "nickName", "carla");
        assertTrue(ana.call("/rest/private/notification/getNotificationList", true).contains("CONTINUESENDMONEY"));
    }

    @Test
    public void donateToAFoundationShowsItsFees() {
        Users ana = Users.create("Ana").withCard();
        Host h = new Host();
        h.login(ana);
        h.click("buttonEnviar");
        pick(h, 0, "Salud");
        h.current(ActivityDetalleONG.class);
        h.clickText("Cruz Azul");
        h.current(MainActivity.class);
        h.click("buttonMoney2").type("editTextMensaje", "Para la campaña");
        slide(h);
        h.current(ActivityConfirmacionEnvioSolicitud.class);
        assertTrue(h.describe(), h.screen().contains("Coste de la operación: 0,10"));
        confirm(h, null, "Cruz Azul");
        assertTrue(ana.call("/rest/private/money/getTxHistory", true).contains("Cruz Azul"));
    }

    @Test
    public void requestMoneyFromTwoUsers() {
        Users ana = Users.create("Ana");
        Users bea = Users.create("Bea");
        Users dani = Users.create("Dani");
        contact(bea);
        contact(dani);
        Host h = new Host();
        h.login(ana);
        h.click("buttonSolicitar").click("buttonMoney2").type("editTextMensaje", "La cena");
        refused(h, "Elige a quién quieres enviar o pedir dinero.");
        h.click("containerDestino");
        h.waitFor(() -> h.screen().contains(dani.nick), 10000);
        tick(h, bea.nick);
        tick(h, dani.nick);
        h.click("buttonOk");
        assertEquals("2", ((TextView) h.view("textViewNumber")).getText().toString());
        slide(h);
        confirm(h, null, "Has solicitado");
        for (Users u : new Users[] {bea, dani}) {
            String notes = u.call("/rest/private/notification/getNotificationList", true);
            assertTrue(notes, notes.contains("REQUESTRECEIVED") && notes.contains("La cena"));
        }
    }

    @Test
    public void sendACustomAmount() {
        Users ana = Users.create("Ana").withBalance(20);
        Users bea = Users.create("Bea");
        contact(bea);
        Host h = new Host();
        h.login(ana);
        h.click("buttonEnviar");
        pick(h, 0, bea.nick);
        h.click("buttonMoney4");
        h.current(ActivityImporte.class);
        h.type("editTextImporte", "0").click("buttonAceptar");
        assertTrue(h.describe(), h.screen().contains("Escribe un importe mayor que cero."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.type("editTextImporte", "12.5").click("buttonAceptar");
        h.current(MainActivity.class);
        assertTrue(h.describe(), h.screen().contains("12,5€"));
        h.type("editTextMensaje", "La mitad");
        slide(h);
        confirm(h, null, "12,50 €");
        assertEquals(7.5, ana.balance(), 0.001);
        assertEquals(12.5, bea.balance(), 0.001);
    }
}
