/*
 * Fills the registration form, turns down a repeated password that differs, and then submits it
 * with matching passwords. It then scrolls the terms to the end so they can be accepted, and
 * reaches the OTP screen. It checks that the server made an OTP for the phone and that the user
 * info holds the chosen date and province.
 */
package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.bradavo.yaapmoney.activity.ActivityOtp;
import com.bradavo.yaapmoney.activity.ActivityRegistro;
import com.bradavo.yaapmoney.activity.ActivitySplash;
import com.bradavo.yaapmoney.activity.ActivityTerms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The old long registration form (nothing in the app starts it): checks, terms, and the account on the server. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {

    @Test
    public void registersAfterTheTermsAndRejectsPasswordsThatDiffer() {
        // The flag is written with commit, which stores it before the splash is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREFERENCE_ALREADY_REGISTERED", true).commit();
        Agenda.install();
        Agenda.owner = "Eva "; // the phone owner's card fills the name, a blank after it
        Host h = new Host();
        h.start(ActivitySplash.class);
        h.advance(2000);
        // After the clock moves on 2000 ms, the form is opened from whichever activity is current
        // at that time.
        h.current().startActivity(new Intent(h.current(), ActivityRegistro.class));
        h.current(ActivityRegistro.class);

        String u = Host.unique();
        String phone = "7" + u;
        h.type("editTextNombre", "Eva").type("editTextApellido1", "Ruiz").type("editTextTelefono", phone);
        h.click("buttonCalendar");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 2, 5);
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Position 3 of the province spinner is the one the user info must report as "Albacete".
        h.<Spinner>view("spinnerProvincia").setSelection(3);
        h.type("editTextEmail", "eva" + u + "@example.com").type("editTextContrasenia", "secreto1");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE); // the password rule, shown on focus
        h.type("editTextContrasenia2", "secreto2").click("buttonEnviar");
        assertTrue(h.describe(), h.screen().contains("Las contraseñas no coinciden."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);

        h.type("editTextContrasenia2", "secreto1").click("buttonEnviar");
        h.current(ActivityTerms.class);
        // The accept control stays disabled until the terms web view has been scrolled. A scroll
        // of 100000 pixels goes well past its content.
        assertFalse(h.view("terms_accept").isEnabled());
        h.view("webView").scrollTo(0, 100000);
        h.settle();
        h.click("terms_accept");

        h.current(ActivityOtp.class);
        assertTrue(h.describe(), h.screen().contains(phone));
        assertNotNull(Host.server().lastOtp(phone));
        // Only the first eight characters, the date part, are compared.
        assertEquals("19900305", MoneyUtils.getInstance().getUserInfo().getDateOfBirth().substring(0, 8));
        assertEquals("Albacete", MoneyUtils.getInstance().getUserInfo().getPronvincia());
    }
}
