/*
 * Drives the app through induced registration on a simulated phone: from the splash screen the
 * user follows the coach, fills in the registration form, confirms the code sent by text message,
 * picks a contact from the agenda, writes the required message and slides to send. A shared Host
 * field drives the screens, and every step waits for the expected activity before it goes on. The
 * test passes when the chosen contact's balance shows the euro that arrived.
 */
package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.bradavo.yaapmoney.activity.ActivityMensajeRespuesta;
import com.bradavo.yaapmoney.activity.ActivityOtp;
import com.bradavo.yaapmoney.activity.ActivitySplash;
import com.bradavo.yaapmoney.activity.ActivityTarjeta;
import com.bradavo.yaapmoney.activity.FragmentActivityRegistroInducido2;
import com.bradavo.yaapmoney.activity.FragmentActivityRegistroMejorado1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Induced registration: a new user registers while sending a first euro to a friend from the phone's agenda. */
@RunWith(RobolectricTestRunner.class)
public class InducedRegistrationTest {

    /**
     * One Host per test instance, so the screen history and the simulated phone start fresh for
     * each test method.
     */
    private final Host h = new Host();

    /** A tap on the coach's dim layer, which covers the screen. */
    private void coach() {
        // Touching at x=5, half the window's height, lands on the dim layer whatever the coach
        // shows, and equal start and end points make the touch a tap rather than a drag.
        float y = h.current().getWindow().getDecorView().getHeight() / 2f;
        h.touch(5, y, 5, y, false);
    }

    @Test
    public void sendsTheFirstEuroToAFriend() {
        Users bea = Users.create("Bea");
        Agenda.install();
        Agenda.add("Bea Prueba", bea.phone, null);
        System.setProperty("welcome.credit", "1"); // the stand-in's gift to new users: the euro to send
        try {
            h.start(ActivitySplash.class);
            h.advance(2000);
            h.clickText("Empezar");
            h.current(FragmentActivityRegistroInducido2.class);
            coach(); // "I want to send"
            coach(); // "who are you?": the registration form
            h.current(FragmentActivityRegistroMejorado1.class);
            // The same unique suffix goes into both the phone and the e-mail, so each run
            // registers a user the server has not seen before.
            String u = Host.unique();
            String phone = "7" + u;
            h.type("editTextNombre", "Carla Nueva").type("editTextTelefono", phone)
                    .type("editTextEmail", "carla" + u + "@example.com").type("editTextContrasenia", "secreto1")
                    .type("editTextRespuestaPreguntaSeguridad", "Toby").click("checkBoxAcepto").click("buttonEnviar");
            h.current(ActivityOtp.class);
            // The code comes straight from the server's record for this phone, so the test needs
            // no real SMS.
            h.type("editTextOtp", Host.server().lastOtp(phone)).click("buttonVerificar");
            h.current(FragmentActivityRegistroInducido2.class);
            coach(); // "to whom?": the agenda
            h.clickText("Bea Prueba");
            coach(); // 1 €
            coach(); // the required message
            h.current(ActivityMensajeRespuesta.class);
            h.click("buttonOk"); // empty
            // Pressing OK with an empty message must bring up this warning. Passing describe() as
            // the assertion message prints the screen whenever the text is missing.
            assertTrue(h.describe(), h.screen().contains("Escribe un mensaje antes de enviar."));
            // Closes the warning dialog so that the message field can be typed into again.
            h.dialogButton(AlertDialog.BUTTON_POSITIVE);
            h.type("editTextMensaje", "Un euro para ti").click("buttonOk");
            h.current(FragmentActivityRegistroInducido2.class);
            h.slide("buttonOk");
            h.current(ActivityTarjeta.class);
            // Only the one euro from welcome.credit can have reached the contact, so the expected
            // balance is exactly 1.0, with 0.001 allowed for floating-point error.
            assertEquals(1.0, bea.balance(), 0.001);
        } finally {
            System.clearProperty("welcome.credit");
        }
    }
}
