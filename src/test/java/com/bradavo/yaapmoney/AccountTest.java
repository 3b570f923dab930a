/*
 * Drives the account flows end to end under Robolectric through Host. Each test seeds the
 * registered flag in the default shared preferences, starts the splash and advances 2 seconds. It
 * then walks screens by view id name or visible text and asserts the current activity at each
 * step. Users.create, Host.server() and Host.unique() supply accounts, OTP codes, mails and
 * distinct phones. registerForm and login both build on start, so every flow begins from the
 * splash.
 */
package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.bradavo.yaapmoney.activity.ActivityLogin;
import com.bradavo.yaapmoney.activity.ActivityLoginRegister;
import com.bradavo.yaapmoney.activity.ActivityOtp;
import com.bradavo.yaapmoney.activity.ActivityResendPassword;
import com.bradavo.yaapmoney.activity.ActivitySplash;
import com.bradavo.yaapmoney.activity.ActivityTarjeta;
import com.bradavo.yaapmoney.activity.ActivityTerms;
import com.bradavo.yaapmoney.activity.ActivityUpdatePhone;
import com.bradavo.yaapmoney.activity.CoachMarkMain;
import com.bradavo.yaapmoney.activity.FragmentActivityRegistroInducido1;
import com.bradavo.yaapmoney.activity.FragmentActivityRegistroMejorado1;
import com.bradavo.yaapmoney.activity.MainActivity;
import com.bradavo.yaapmoney.activity.WalkthroughActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The start and the account: first run, register (e-mail, Facebook), OTP, first card, log in, recovery, main frame. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Host start(boolean registered) {
        // commit writes synchronously before the splash starts. false leads to the induced intro
        // and true to the login screen, as the tests then assert.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFERENCE_ALREADY_REGISTERED", registered).commit();
        Host h = new Host();
        h.start(ActivitySplash.class);
        // Moves the clock 2000 ms so the splash has moved on before the first h.current check.
        h.advance(2000);
        return h;
    }

    private static String phone() {
        // The digit 6 followed by Host.unique(). The card number later reuses this phone's tail.
        return "6" + Host.unique();
    }

    private static void assertShows(Host h, String text) {
        // h.describe() is the failure message, so a miss shows what the host saw.
        assertTrue(h.describe(), h.screen().contains(text));
    }

    /** Splash, induced intro, "Accede", the register-or-login screen, and the registration form from there. */
    private Host registerForm(String button) {
        Host h = start(false);
        h.current(FragmentActivityRegistroInducido1.class);
        h.clickText("Accede").current(ActivityLoginRegister.class);
        h.clickText(button).current(FragmentActivityRegistroMejorado1.class);
        return h;
    }

    private void fillAndSend(Host h, String phone, String email) {
        // Fills every field, ticks the terms box and sends. The caller picks the phone and e-mail,
        // so a bad e-mail can be tried with the rest valid.
        h.type("editTextNombre", "Lucia").type("editTextTelefono", phone).type("editTextEmail", email)
                .type("editTextContrasenia", "secreto1").type("editTextRespuestaPreguntaSeguridad", "Toby")
                .click("checkBoxAcepto").click("buttonEnviar");
    }

    private Host login(Users u) {
        Host h = start(true);
        h.current(ActivityLogin.class);
        h.type("editTextUser", u.email).type("editTextPassword", u.pass).click("buttonEnviar");
        // Every login passes the coach mark before reaching the main screen.
        h.current(CoachMarkMain.class);
        h.clickText("Entendido");
        h.current(MainActivity.class);
        return h;
    }

    @Test
    public void firstRunShowsTheInducedIntroThenTheWalkthroughsFourPages() {
        Host h = start(false);
        h.current(FragmentActivityRegistroInducido1.class);
        assertShows(h, "Bienvenido a Yaap Money");
        h.clickText("Accede").current(ActivityLoginRegister.class);
        assertShows(h, "Regístrate con tu correo");
        // Two checks together: the label must equal MoneyUtils' version name and must not be
        // empty, so an empty name on both sides still fails.
        assertEquals(MoneyUtils.getInstance().getVersionName(), h.<TextView>view("textViewVersion").getText().toString());
        assertFalse(h.<TextView>view("textViewVersion").getText().toString().isEmpty());

        // The splash's other first run (without the induced intro): four pages, then the same screen.
        h.start(WalkthroughActivity.getCallingIntent(h.current(), false));
        for (String title : new String[] {"Envía dinero al móvil", "Añade tu tarjeta", "Al momento"}) {
            assertShows(h, title);
            h.clickText("Siguiente");
        }
        assertShows(h, "Recibe dinero");
        h.clickText("Empezar").current(ActivityLoginRegister.class);
    }

    @Test
    public void registerWithEmailReadTermsOtpFromTheServerAndFirstCard() {
        Agenda.install();
        // The trailing blank checks that the name prefilled from the owner's card is trimmed to
        // Lucia.
        Agenda.owner = "Lucia "; // the phone owner's card, a blank after the one name
        Host h = registerForm("Regístrate con tu correo");
        assertEquals("Lucia", h.<TextView>view("editTextNombre").getText().toString());
        String phone = phone();
        // The address has no domain suffix, so this first send must stop at the e-mail error.
        fillAndSend(h, phone, "lucia" + phone + "@example");
        assertShows(h, "El correo electrónico no es válido.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);

        // Recreating first checks that the form and its Back question survive a rotation.
        h.recreate().back(); // turned, then Back: the form asks before it is left
        assertShows(h, "¿Quieres cancelar el registro?");
        // The neutral button keeps the user on the form.
        h.dialogButton(AlertDialog.BUTTON_NEUTRAL);
        h.clickText("Acepto las condiciones de uso").current(ActivityTerms.class);
        View accept = h.view("terms_accept");
        assertFalse(accept.isEnabled());
        // Scrolling far past the end makes the terms web view reach its bottom, and only then is
        // the accept button enabled.
        h.view("webView").scrollBy(0, 100000);
        assertTrue(accept.isEnabled());
        h.click("terms_accept").current(FragmentActivityRegistroMejorado1.class);

        // Only the e-mail is retyped. The other fields must have survived the recreation and the
        // trip to the terms, or this send would not reach the OTP screen.
        h.type("editTextEmail", "lucia" + phone + "@example.com").click("buttonEnviar").current(ActivityOtp.class);
        assertShows(h, phone);
        h.click("buttonVerificar");
        // An empty code is refused with a toast, not a dialog.
        assertEquals("Escribe el código que has recibido por SMS.", ShadowToast.getTextOfLatestToast());
        // An incoming SMS carrying the server's last code; the screen must copy it into
        // editTextOtp by itself.
        h.sms("+34600000000", "Tu código de Yaap Money es " + Host.server().lastOtp(phone));
        assertEquals(Host.server().lastOtp(phone), h.<TextView>view("editTextOtp").getText().toString());
        h.click("buttonVerificar").current(ActivityTarjeta.class);

        // A five-digit card number must be refused first.
        h.type("editTextNombre", "Lucia Prueba").type("EditTextTarjeta", "45488").type("editTextMes", "12")
                .type("editTextAnio", "30").type("editTextCVV", "123").click("buttonAgregar");
        assertShows(h, "El número de tarjeta no es correcto.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // A fixed prefix plus the phone's tail gives a card number that differs between runs.
        String pan = "454881204940" + phone.substring(5);
        h.type("EditTextTarjeta", pan).click("buttonAgregar").dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.current(CoachMarkMain.class);
        // The new card must have a micro charge recorded by the server.
        assertNotNull(Host.server().microCharge(pan));
        // leaving from the main screen closes the app, the first-run screens left below too
        h.clickText("Entendido").current(MainActivity.class);
        // Confirming the exit from the main screen finishes every activity, the first-run screens
        // included, so none is current.
        h.back().dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(h.describe(), h.current());
    }

    @Test
    public void registerWithFacebookFillsTheFormAndSkipsTheCard() {
        String id = Host.unique();
        // The Facebook user is given as id, first name, last name and e-mail. The finally block
        // clears it so later tests do not sign in as this user.
        System.setProperty("facebook.user", id + ",Carmen,Prueba,carmen" + id + "@example.com");
        try {
            Host h = registerForm("Regístrate con Facebook");
            // The Facebook data arrives asynchronously, so the test polls up to 10 seconds for the
            // e-mail on screen.
            h.waitFor(() -> h.screen().contains("carmen" + id + "@example.com"), 10000);
            assertShows(h, "Carmen");
            // Name and e-mail come from Facebook. Only the phone, password and answer are typed,
            // and the five-digit phone must be refused.
            h.type("editTextTelefono", "61234").type("editTextContrasenia", "secreto1")
                    .type("editTextRespuestaPreguntaSeguridad", "Toby").click("checkBoxAcepto").click("buttonEnviar");
            assertShows(h, "El número de teléfono no es válido.");
            String phone = phone();
            h.dialogButton(AlertDialog.BUTTON_POSITIVE).type("editTextTelefono", phone).click("buttonEnviar");
            h.current(ActivityOtp.class);
            h.type("editTextOtp", Host.server().lastOtp(phone)).click("buttonVerificar").current(ActivityTarjeta.class);
            // Back does not leave the card screen; only "Ahora no" skips the card.
            h.back();
            assertTrue(h.current() instanceof ActivityTarjeta);
            h.clickText("Ahora no").current(CoachMarkMain.class);
            // The registered user keeps the Facebook id given above.
            assertEquals(id, MoneyUtils.getInstance().getMe().getIdSocialFB());
        } finally {
            System.clearProperty("facebook.user");
        }
    }

    @Test
    public void phoneChangedFromTheOtpScreenAndTheCodeSentAgain() {
        Host h = registerForm("Regístrate con tu correo");
        String phone = phone();
        fillAndSend(h, phone, "pedro" + phone + "@example.com");
        h.current(ActivityOtp.class);
        h.clickText("Si tu número no es correcto, cámbialo aquí").current(ActivityUpdatePhone.class);
        // With the new phone empty, a toast is the only answer and the screen stays.
        h.click("buttonUpdate");
        assertEquals("Rellena todos los campos.", ShadowToast.getTextOfLatestToast());
        String newPhone = phone();
        h.type("editTextTelefonoNuevo", newPhone).click("buttonUpdate").current(ActivityOtp.class);
        assertShows(h, newPhone);
        // Resending targets the updated phone, so the code checked afterwards is the last one sent
        // to newPhone.
        h.clickText("¿No te ha llegado? Enviar el código otra vez");
        assertShows(h, "Te hemos enviado un nuevo código por SMS.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE).current(ActivityOtp.class);
        h.type("editTextOtp", Host.server().lastOtp(newPhone)).click("buttonVerificar").current(ActivityTarjeta.class);
    }

    @Test
    public void logIn() {
        Users u = Users.create("Ana");
        Host h = start(true);
        h.current(ActivityLogin.class);
        assertEquals(MoneyUtils.getInstance().getVersionName(), h.<TextView>view("textViewVersion").getText().toString());
        // Without a password the form shows the fill-in-both dialog.
        h.type("editTextUser", u.email).click("buttonEnviar");
        assertShows(h, "Escribe tu usuario y tu contraseña.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.type("editTextPassword", u.pass).click("buttonEnviar").current(CoachMarkMain.class);
        h.clickText("Entendido").current(MainActivity.class);
        assertShows(h, "Inicio");
    }

    @Test
    public void wrongPasswordCountedUpToTheMaximumThenRecoveryOffered() {
        Users u = Users.create("Blas");
        Host h = start(true);
        h.current(ActivityLogin.class);
        h.type("editTextUser", u.email).type("editTextPassword", "malaclave");
        // The limit comes from the app's resources. With a limit of 3, two sends show the plain
        // error and the third shows the limit message.
        int max = h.current().getResources().getInteger(R.integer.max_intentos_login_ko);
        for (int i = 1; i < max; i++) {
            h.click("buttonEnviar");
            assertShows(h, "El usuario o la contraseña no son correctos.");
            h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        h.click("buttonEnviar");
        assertShows(h, "Has superado el número de intentos.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE).current(ActivityResendPassword.class);
        // The recovery screen opens with the e-mail typed at login.
        assertEquals(u.email, h.<TextView>view("editTextEmail").getText().toString());
    }

    @Test
    public void registerAfterAFailedLogin() {
        Host h = start(true);
        String phone = phone();
        h.current(ActivityLogin.class);
        // No account has this address, so login fails and the register link is used from the same
        // screen.
        h.type("editTextUser", "nadie" + phone + "@example.com").type("editTextPassword", "malaclave").click("buttonEnviar");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.click("textViewRegistrate").current(ActivityLoginRegister.class);
        h.clickText("Regístrate con tu correo").current(FragmentActivityRegistroMejorado1.class);
        fillAndSend(h, phone, "pablo" + phone + "@example.com");
        h.current(ActivityOtp.class);
        h.type("editTextOtp", Host.server().lastOtp(phone)).click("buttonVerificar").current(ActivityTarjeta.class);
    }

    @Test
    public void passwordRecovery() {
        Users u = Users.create("Celia");
        Host h = start(true);
        h.current(ActivityLogin.class);
        h.clickText("¿Has olvidado tu contraseña?").current(ActivityResendPassword.class);
        // An unknown address first, to get the no-user message.
        h.type("editTextEmail", "nadie" + Host.unique() + "@example.com").click("buttonAceptar");
        assertShows(h, "No existe ningún usuario con esos datos.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE).type("editTextEmail", u.email).click("buttonAceptar");
        assertShows(h, "Te hemos enviado un correo con tu nueva contraseña.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE).current(ActivityLogin.class);
        h.type("editTextUser", u.email).type("editTextPassword", u.pass).click("buttonEnviar");
        // After recovery the old password fails. The new one is the last mail the server sent to
        // the address.
        assertShows(h, "El usuario o la contraseña no son correctos.");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE).type("editTextPassword", Host.server().lastMail(u.email));
        h.click("buttonEnviar");
        // The coach mark or the main screen both end the test, polled for up to 10 seconds.
        h.waitFor(() -> h.current() instanceof CoachMarkMain || h.current() instanceof MainActivity, 10000);
    }

    @Test
    public void longPressOnTheEmailSwitchesTheEnvironmentOutsidePro() {
        Host h = start(true);
        h.current(ActivityLogin.class);
        // A long press on the user field switches to INT2 and toasts the server URL. The test then
        // sets INT again so later tests start there.
        h.hold("editTextUser");
        assertEquals(MoneyUtils.ENVIRONMENT.INT2, MoneyUtils.getInstance().getEnvironment());
        assertEquals("apuntando a INT2 - " + Host.server().url(), ShadowToast.getTextOfLatestToast());
        MoneyUtils.getInstance().setEnvironmente(MoneyUtils.ENVIRONMENT.INT);
    }

    @Test
    public void mainScreenDrawerOpensSectionsBackReturnsHomeAndExitCloses() {
        Host h = login(Users.create("Dora"));
        DrawerLayout drawer = h.view("drawer_layout");
        View list = h.view("drawer_list");
        openDrawer(h);
        assertTrue(drawer.isDrawerOpen(list));
        // Back closes the open drawer instead of leaving; the draw lets it finish closing.
        h.back();
        slide(h);
        assertFalse(drawer.isDrawerOpen(list));
        assertTrue(h.current() instanceof MainActivity);

        openDrawer(h);
        // A section replaces the content and the action bar title. Back returns to Inicio, not out
        // of the app.
        h.clickText("Configuración");
        slide(h);
        assertEquals("Configuración", h.current().getActionBar().getTitle());
        h.back();
        assertEquals("Inicio", h.current().getActionBar().getTitle());
        // h.drawer picks a section by its position. After Back, the bar shows its title again.
        h.drawer(MainActivity.ITEM_LOGS).back();
        assertTrue((h.current().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        // The rotation comes before Back, so the exit question must still appear after recreation.
        h.current().recreate(); // the phone turned
        h.settle();
        h.back();
        assertShows(h, "¿Quieres salir de la aplicación?");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(h.describe(), h.current());
    }

    /** The action bar's app icon. */
    private static void openDrawer(Host h) {
        // Delivers android.R.id.home as a tap on the bar's icon would.
        h.current().onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        slide(h);
    }

    /** The drawer slides while the screen is drawn. */
    private static void slide(Host h) {
        h.display();
    }
}
