/*
 * Drives Settings and its neighbouring drawer items through a single Host, then checks each change
 * on the screen and in the server's user info. The helpers tab, text and on read the current
 * screen of h, and info reads the raw user info from the server. They only make sense once h is
 * logged in and on the screen in question. The server state is set up through Users, and some
 * tests also add agenda contacts or blocks through direct calls.
 */
package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bradavo.yaapmoney.activity.ActivityCashout;
import com.bradavo.yaapmoney.activity.ActivityCerrarCuentaSaldoCero;
import com.bradavo.yaapmoney.activity.ActivityCerrarCuentaSaldoPositivo;
import com.bradavo.yaapmoney.activity.ActivityEditarTarjeta;
import com.bradavo.yaapmoney.activity.ActivityLogin;
import com.bradavo.yaapmoney.activity.MainActivity;
import com.bradavo.yaapmoney.activity.WalkthroughActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Settings (cards, bank account, switches, social networks, invite, blocked users, limit, help), logs, password, closing the account, photo. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Host.
     */
    private final Host h = new Host();

    /**
     * This selects an action bar tab by position and then settles. Tab 1 is where the tests find
     * blocked users, help, the tutorial, invite and the switches.
     */
    private void tab(int index) {
        ActionBar ab = h.current().getActionBar();
        ab.selectTab(ab.getTabAt(index));
        h.settle();
    }

    private String text(String id) {
        return ((TextView) h.view(id)).getText().toString();
    }

    /**
     * The tests match literal JSON fragments in this body, so field order counts. For example,
     * "\"alias\":\"Nueva\",\"accStatus\":\"VALIDADO\"" only matches when accStatus comes straight
     * after alias.
     */
    private String info(Users u) {
        return u.call("/rest/private/user/getUserInfo", true);
    }

    @Test
    public void cards() {
        // The user starts with a validated default card called "Visa" from withCard, and the test
        // adds a second card, "Nueva".
        Users u = Users.create("Ana").withCard();
        h.login(u);
        h.drawer(MainActivity.ITEM_SETTINGS);
        h.click("textViewAgregarTarjeta");
        h.type("editTextNombre", "Ana Prueba").type("EditTextTarjeta", "4548812049401234").type("editTextMes", "12")
                .type("editTextAnio", "30").type("editTextCVV", "123").type("editTextAlias", "Nueva").click("buttonOk");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.clickText("Nueva");
        h.current(ActivityEditarTarjeta.class);
        h.type("editTextMicrocargo", "9.99").click("buttonValidar");
        assertTrue(h.screen().contains("El importe del microcargo no es correcto"));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The server keeps the micro-charge for the card ending in 1234 with a decimal point. The
        // field is given the same amount with a comma instead.
        h.type("editTextMicrocargo", Host.server().microCharge("1234").replace('.', ',')).click("buttonValidar");
        h.current(MainActivity.class);
        assertTrue(info(u).contains("\"alias\":\"Nueva\",\"accStatus\":\"VALIDADO\""));

        h.clickText("Nueva");
        h.type("editTextAlias", "Nomina").click("buttonGuardar");
        h.clickText("Visa");
        // Making Visa the default card should show up in the user info as flagDefault true for
        // Visa.
        h.click("card_default").click("buttonGuardar");
        assertTrue(info(u).contains("\"flagDefault\":true,\"alias\":\"Visa\""));
        h.clickText("Nomina");
        // Deleting the card, which was renamed to Nomina, leaves only Visa both on the server and
        // on the screen.
        h.click("textViewEliminarTarjeta").dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.current(MainActivity.class);
        String info = info(u);
        assertFalse(info, info.contains("Nomina") || info.contains("Nueva"));
        assertTrue(h.screen().contains("Visa"));
    }

    @Test
    public void bankAccountSwitchesAndLimit() {
        Users u = Users.create("Bea");
        h.login(u);
        h.drawer(MainActivity.ITEM_SETTINGS);
        assertEquals("No tienes ninguna cuenta bancaria", text("textViewCuenta"));
        h.click("textViewModificarCuenta");
        // The first account differs from the one accepted below only in its last digit and is
        // refused. The accepted one is then shown as a single joined string.
        h.type("editTextAccount2", "91").type("editTextAccount3", "2100")
                .type("editTextAccount4", "0418").type("editTextAccount5", "45").type("editTextAccount6", "0200051333")
                .click("buttonOk");
        assertTrue(h.screen().contains("La cuenta bancaria no es correcta."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.type("editTextAccount6", "0200051332").click("buttonOk");
        h.current(MainActivity.class);
        assertEquals("ES9121000418450200051332", text("textViewCuenta"));
        h.click("switchRetiradaAutomatica");
        assertTrue(info(u).contains("\"automaticCashOut\":true"));
        // The automatic top-up switch should store cashInType "N".
        h.click("switchRecargaAutomatica");
        assertTrue(info(u).contains("\"cashInType\":\"N\""));

        // The limit form sends the second surname and the DNI, and the server then sets flagIPF.
        h.click("textViewAumentar");
        h.type("editTextApellido2", "Lopez").type("editTextDNI", "12345678Z").click("buttonEnviar");
        assertTrue(h.screen().contains("Hemos recibido tus datos."));
        h.click("buttonOk");
        h.current(MainActivity.class);
        assertTrue(info(u).contains("\"flagIPF\":true"));
    }

    @Test
    public void blockAndUnblock() {
        Users u = Users.create("Carla");
        Users dani = Users.create("Dani");
        Agenda.install();
        Agenda.add("Dani Prueba", dani.phone, null);
        h.login(u);
        h.drawer(MainActivity.ITEM_CONTACTS); // the app finds its users in the agenda here
        h.drawer(MainActivity.ITEM_SETTINGS);
        tab(1);
        h.click("textViewUsuariosBloqueados");
        h.click("imageViewAdd");
        h.clickText("Dani Prueba");
        assertTrue(info(u).contains("\"myBlockedContacts\":[{"));
        assertTrue(h.screen().contains("Dani Prueba"));
        ListView list = ((android.app.ListActivity) h.current()).getListView();
        list.getChildAt(1).findViewById(h.id("checkBoxSelected")).performClick();
        h.click("buttonDesbloquear");
        assertTrue(info(u).contains("\"myBlockedContacts\":[]"));
        h.back();
        // Going back returns to Settings, where the counter now reads 0.
        assertEquals("Usuarios bloqueados: 0", text("textViewUsuariosBloqueados"));
    }

    @Test
    public void unblockTheContactTickedAtTheEndOfALongList() {
        Users u = Users.create("Carla");
        Agenda.install();
        String last = null;
        for (int i = 0; i < 10; i++) {
            Users b = Users.create("B" + i);
            Agenda.add("Bloqueado " + i, b.phone, null);
            // The pattern pulls the digits of idYaap out of the user info whether they are quoted
            // or not. For example, "idYaap":"57" gives 57. Blocking is then done straight on the
            // server.
            last = b.call("/rest/private/user/getUserInfo", true).replaceAll("(?s).*\"idYaap\":\"?(\\d+).*", "$1");
            u.call("/rest/private/user/blockYaapContact", true, "idUser", last);
        }
        h.login(u);
        h.drawer(MainActivity.ITEM_CONTACTS);
        h.drawer(MainActivity.ITEM_SETTINGS);
        tab(1);
        h.click("textViewUsuariosBloqueados");
        ListView list = ((android.app.ListActivity) h.current()).getListView();
        // Selecting the last row and settling lays it out, so the last child of the list is
        // "Bloqueado 9".
        list.setSelection(list.getCount() - 1);
        h.settle();
        View row = list.getChildAt(list.getChildCount() - 1);
        assertTrue(h.screen(), ((TextView) row.findViewById(h.id("textView"))).getText().toString().equals("Bloqueado 9"));
        row.findViewById(h.id("checkBoxSelected")).performClick();
        h.click("buttonDesbloquear");
        String info = info(u);
        // Only the last contact is unblocked, and the other nine must still be listed.
        assertFalse(info, info.contains("\"contactCode\":\"" + last + "\""));
        assertTrue(info, info.contains("\"myBlockedContacts\":[{"));
    }

    @Test
    public void helpTutorialAndLogs() {
        Users u = Users.create("Eva");
        h.login(u);
        h.drawer(MainActivity.ITEM_SETTINGS);
        tab(1);
        h.click("textViewAyuda");
        WebView web = h.view("webview");
        // Help loads the FAQ page from a raw resource, and the next line checks that this resource
        // exists.
        assertEquals("file:///android_res/raw/faq.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(h.current().getResources().getIdentifier("faq", "raw", h.current().getPackageName()) != 0);
        h.back();
        h.click("textViewTutorial");
        // The walkthrough has three pages to step through before "Empezar" returns to
        // MainActivity.
        for (int i = 0; i < 3; i++) {
            h.current(WalkthroughActivity.class);
            h.click("walkthrough_next");
        }
        h.clickText("Empezar");
        h.current(MainActivity.class);
        h.drawer(MainActivity.ITEM_LOGS);
        tab(1);
        assertTrue(h.screen(), h.screen().contains("/rest/private/user/logIn?"));
        shadowOf(h.current()).clickMenuItem(h.id("itemExport"));
        h.settle();
        // The external queue holds intents started outside the app. The one polled wraps the share
        // intent in EXTRA_INTENT, as a chooser does.
        Intent sent = h.external.poll().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("/rest/private/user/logIn?"));
        shadowOf(h.current()).clickMenuItem(h.id("itemClear"));
        h.settle();
        assertFalse(h.screen().contains("/rest/private/user/logIn?"));
    }

    private boolean on(String id) {
        return ((Switch) h.view(id)).isChecked();
    }

    @Test
    public void pushSocialNetworksAndInvite() {
        Users u = Users.create("Gala");
        // These properties are set before login and cleared in finally, so a failing assert cannot
        // leave them behind for later tests in the same JVM.
        System.setProperty("facebook.user", "f" + u.phone + ",Gala,Prueba," + u.email);
        System.setProperty("twitter.user", "t" + u.phone + ",gala");
        try {
            h.login(u);
            h.drawer(MainActivity.ITEM_SETTINGS);
            tab(1);
            h.click("inviteTitle");
            Intent sent = h.external.poll().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gala te invita"));
            h.click("switchPush").click("switchFB").click("switchTW");
            h.current(MainActivity.class);
            assertTrue(info(u).contains("\"snType\":\"FACEBOOK\""));
            assertTrue(info(u).contains("\"snType\":\"TWITTER\""));
            // Going Home and then back to Settings rebuilds the switches from stored state: push
            // off, and Facebook and Twitter on.
            h.drawer(MainActivity.ITEM_HOME).drawer(MainActivity.ITEM_SETTINGS);
            tab(1);
            assertTrue(!on("switchPush") && on("switchFB") && on("switchTW"));
            // Turning both networks off empties snNetworksInfoes on the server.
            h.click("switchFB").click("switchTW");
            assertTrue(info(u).contains("\"snNetworksInfoes\":[]"));
            assertFalse(on("switchFB") || on("switchTW"));
        } finally {
            System.clearProperty("facebook.user");
            System.clearProperty("twitter.user");
        }
    }

    @Test
    public void closingWithBalanceWithdrawsItFirst() {
        // A positive balance leads to the screen for closing with a balance, which offers a
        // withdrawal first.
        Users u = Users.create("Hugo").withBalance(20);
        h.login(u);
        h.drawer(MainActivity.ITEM_CLOSE_ACCOUNT);
        h.current(ActivityCerrarCuentaSaldoPositivo.class);
        h.click("buttonRetirar");
        h.current(ActivityCashout.class);
        h.type("editTextAccount2", "91").type("editTextAccount3", "2100").type("editTextAccount4", "0418")
                .type("editTextAccount5", "45").type("editTextAccount6", "0200051332");
        // The test clicks buttonOk three times in a row to get through the cash-out steps and back
        // to MainActivity.
        h.clickText("Retirar todo mi saldo").click("buttonOk").click("buttonOk").click("buttonOk");
        h.current(MainActivity.class);
        assertEquals(0, u.balance(), 0.001);
        // With the balance now at zero, closing opens the screen for a zero balance.
        h.drawer(MainActivity.ITEM_CLOSE_ACCOUNT);
        h.current(ActivityCerrarCuentaSaldoCero.class);
    }

    @Test
    public void photoPasswordAndClosing() throws Exception {
        Users u = Users.create("Flor");
        h.login(u);
        // An 8x8 PNG is written to a temporary file and handed to h.gallery before the drawer is
        // opened.
        java.io.File photo = java.io.File.createTempFile("photo", ".png");
        try (java.io.FileOutputStream png = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        h.gallery(photo).drawer(0);
        // This waits, with a limit of 10000, until the server's user info holds a getImage?userId=
        // link for the uploaded photo.
        h.waitFor(() -> info(u).contains("getImage?userId="), 10000);
        // The drawer must show the very Drawable object that getMe() holds as its big image.
        assertSame(MoneyUtils.getInstance().getMe().getImageBig(), ((ImageView) h.view("drawer_photo")).getDrawable());

        h.drawer(MainActivity.ITEM_PASSWORD);
        h.type("editTextOldPassword", "mala123").type("editTextNewPassword1", "nueva123")
                .type("editTextNewPassword2", "nueva123").click("buttonUpdate");
        // A wrong current password only shows a toast and leaves the form open.
        assertEquals("La contraseña actual no es correcta.", ShadowToast.getTextOfLatestToast());
        h.type("editTextOldPassword", u.pass).click("buttonUpdate");
        h.current(ActivityLogin.class);
        h.type("editTextUser", u.email).type("editTextPassword", "nueva123").click("buttonEnviar");
        h.advance(500);
        // After 500 ms the login may have stopped on another screen. Going back from there returns
        // to MainActivity.
        if (!(h.current() instanceof MainActivity)) {
            h.back();
        }
        h.current(MainActivity.class);

        h.drawer(MainActivity.ITEM_CLOSE_ACCOUNT);
        h.type("editTextPassword", "nueva123").click("buttonCerrarCuenta");
        h.current(ActivityLogin.class);
        h.type("editTextUser", u.email).type("editTextPassword", "nueva123").click("buttonEnviar");
        // Once the account is closed, the new password no longer logs in, so the app stays on the
        // login screen.
        assertTrue(h.current() instanceof ActivityLogin);
    }
}
