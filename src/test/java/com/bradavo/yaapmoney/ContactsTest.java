package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradavo.yaapmoney.activity.ActivityContactElegirEmailTelefono;
import com.bradavo.yaapmoney.activity.ActivityDetalleContacto;
import com.bradavo.yaapmoney.activity.ActivityDetalleONG;
import com.bradavo.yaapmoney.activity.ActivityEnvioSolicitudOk;
import com.bradavo.yaapmoney.activity.MainActivity;
import com.bradavo.yaapmoney.widgets.RingDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Contacts: app users found in the phone's agenda, foundations, Facebook and Twitter, a contact's detail, invitations. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private final Host h = new Host();

    @Before
    public void setUp() {
        Agenda.install();
    }


    /** Opens a tab of the contacts section (0 app users, 1 Facebook, 2 Twitter, 3 agenda). */
    private void tab(int index) {
        ActionBar bar = h.current().getActionBar();
        bar.selectTab(bar.getTabAt(index));
        h.settle();
    }

    /** The shown list row with this name. */
    private View row(String name) {
        ListView list = h.current().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textView);
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " on " + h.describe());
    }

    /** Whether the row of this name carries the app user's mark. */
    private boolean markedAsUser(String name) {
        return row(name).findViewById(R.id.imageViewYaap).getVisibility() == View.VISIBLE;
    }

    @Test
    public void browseAndSearchTheAgenda() {
        Users ana = Users.create("Ana");
        Users bea = Users.create("Bea");
        Agenda.add(null, "699000333", null); // a number saved without a name
        Agenda.add("Bea Prueba", bea.phone, null);
        Agenda.add("Carlos Nadie", "699000111", null);
        h.login(ana);
        h.drawer(MainActivity.ITEM_CONTACTS);
        String users = h.screen();
        assertTrue(users, users.contains("Bea Prueba") && !users.contains("Carlos"));
        tab(3);
        ListView list = h.current().findViewById(android.R.id.list);
        assertEquals("Bea Prueba", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertTrue(markedAsUser("Bea Prueba"));
        assertFalse(markedAsUser("Carlos Nadie"));
        h.clickText("Buscar").type("search_src_text", "carl"); // the platform's search box
        assertTrue(h.screen().contains("Carlos Nadie"));
        assertFalse(h.screen().contains("Bea Prueba"));
    }

    @Test
    public void detailShowsHistoryAndBlocks() {
        Users ana = Users.create("Ana");
        Users bea = Users.create("Bea").withBalance(20);
        bea.call("/rest/private/money/sendMoneyInducido", true, "contactType", "PHONE", "phoneNumber", ana.phone,
                "amount", "5", "message", "Cena del viernes");
        Agenda.add("Bea Prueba", bea.phone, null);
        h.login(ana);
        h.drawer(MainActivity.ITEM_CONTACTS);
        h.clickText("Bea Prueba");
        h.current(ActivityDetalleContacto.class);
        String detail = h.screen();
        assertTrue(detail, detail.contains("Cena del viernes") && detail.contains("5.0€")
                && detail.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n.*"));
        h.click("imageViewBlock").dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(h.screen(), h.screen().contains("bloquead"));
        assertFalse(ana.call("/rest/private/user/getUserInfo", true).contains("\"myBlockedContacts\":[]"));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.click("imageViewBlock");
        assertTrue(ana.call("/rest/private/user/getUserInfo", true).contains("\"myBlockedContacts\":[]"));
        h.waitFor(() -> h.screen().contains("Has desbloqueado"), 10000);
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        RingDrawable ring = (RingDrawable) h.view("buttonEnviar").getBackground();
        assertTrue(ring.isRunning());
        h.back(); // the detail closed, its rings stop turning
        assertFalse(ring.isRunning());
    }

    @Test
    public void foundationCategory() {
        h.login(Users.create("Ana"));
        h.drawer(MainActivity.ITEM_CONTACTS);
        h.clickText("Salud");
        h.current(ActivityDetalleONG.class);
        assertTrue(h.screen(), h.screen().contains("Cruz Azul") && !h.screen().contains("Banco de Alimentos"));
    }

    @Test
    public void facebookTab() {
        Users bea = Users.create("Bea");
        bea.call("/rest/private/aux/addSnUser", true, "contactType", "FACEBOOK", "contactCode", "fb" + bea.phone,
                "contactDetail", "Bea Prueba");
        Users ana = Users.create("Ana");
        System.setProperty("facebook.user", "fa" + ana.phone + ",Ana,Prueba," + ana.email);
        System.setProperty("facebook.friends", "fb" + bea.phone + ",Bea Prueba;fd" + ana.phone + ",Dani Fuera");
        try {
            h.login(ana);
            h.drawer(MainActivity.ITEM_CONTACTS);
            tab(1);
            h.dialogButton(AlertDialog.BUTTON_POSITIVE);
            h.waitFor(() -> h.screen().contains("Dani Fuera"), 10000);
            assertTrue(markedAsUser("Bea Prueba"));
            assertFalse(markedAsUser("Dani Fuera"));
            h.clickText("Dani Fuera");
            h.current(ActivityDetalleContacto.class); // its photo is fetched into the screen's view
            Bundle extras = new Bundle(); // then picked again, the contact travels in an intent
            extras.putSerializable("EXTRA_CONTACT", MoneyUtils.getInstance().getContactSelected());
            Parcel parcel = Parcel.obtain();
            extras.writeToParcel(parcel, 0);
            parcel.recycle();
        } finally {
            System.clearProperty("facebook.user");
            System.clearProperty("facebook.friends");
        }
    }

    @Test
    public void twitterTab() {
        Users bea = Users.create("Bea");
        bea.call("/rest/private/aux/addSnUser", true, "contactType", "TWITTER", "contactCode", "tb" + bea.phone,
                "contactDetail", "bea");
        Users ana = Users.create("Ana");
        System.setProperty("twitter.user", "ta" + ana.phone + ",ana");
        System.setProperty("twitter.friends", "tb" + bea.phone + ",Bea Prueba;te" + ana.phone + ",Eva Fuera");
        try {
            h.login(ana);
            h.drawer(MainActivity.ITEM_CONTACTS);
            tab(2);
            h.dialogButton(AlertDialog.BUTTON_POSITIVE);
            h.current(MainActivity.class);
            h.waitFor(() -> h.screen().contains("Eva Fuera"), 10000);
            assertTrue(markedAsUser("Bea Prueba"));
            assertFalse(markedAsUser("Eva Fuera"));
        } finally {
            System.clearProperty("twitter.user");
            System.clearProperty("twitter.friends");
        }
    }

    @Test
    public void inviteTwoFromTheAgenda() {
        Users ana = Users.create("Ana");
        String dani = "dani" + Host.unique() + "@example.com";
        Agenda.add("Carlos Nadie", "699000111", null);
        Agenda.add("Dani Nadie", "699000222", dani);
        h.login(ana);
        // Backing out of the invitation once: Contacts from the drawer then only shows contacts
        h.drawer(MainActivity.ITEM_INVITE).back().drawer(MainActivity.ITEM_CONTACTS);
        assertFalse(h.view("buttonOk").isShown());
        h.drawer(MainActivity.ITEM_INVITE);
        // Dani has a phone and an e-mail: picking him again asks which one
        row("Dani Nadie").findViewById(R.id.checkBoxSelected).performClick();
        row("Dani Nadie").findViewById(R.id.checkBoxSelected).performClick();
        h.settle();
        h.current(ActivityContactElegirEmailTelefono.class);
        h.clickText(dani);
        h.current(MainActivity.class);
        h.click("buttonOk");
        h.current(ActivityEnvioSolicitudOk.class);
        String done = h.screen();
        assertTrue(done, done.contains("Carlos Nadie") && done.contains("Dani Nadie"));
        h.clickText("Aceptar").current(MainActivity.class);
        h.drawer(MainActivity.ITEM_CONTACTS);
        assertFalse(h.view("buttonOk").isShown());
        ana.call("/rest/public/user/registerUser", false, "eMail", dani, "userPass", "secreto1",
                "phoneNumber", "6" + Host.unique(), "nickName", "dani", "name", "Dani", "surname1", "Nadie");
        assertTrue(ana.call("/rest/private/notification/getNotificationList", true).contains("se ha unido a Yaap Money"));
    }

    @Test
    public void blockedContactCannotBePicked() {
        Users ana = Users.create("Ana");
        Users bea = Users.create("Bea");
        Agenda.add("Bea Prueba", bea.phone, null);
        String id = bea.call("/rest/private/user/getUserInfo", true).replaceAll(".*\"idYaap\":\"?(\\d+).*", "$1");
        ana.call("/rest/private/user/blockYaapContact", true, "idUser", id);
        h.login(ana);
        h.drawer(MainActivity.ITEM_HOME);
        h.clickText("Enviar").click("containerDestino");
        h.clickText("Bea Prueba");
        assertTrue(h.screen(), h.screen().contains("Este contacto está bloqueado."));
    }
}
