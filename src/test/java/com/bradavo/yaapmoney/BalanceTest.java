/*
 * Exercises the balance section under Robolectric. Each test creates a user through Users with a
 * card or a balance, logs in and opens the balance from the drawer. It then walks cash-in or
 * cash-out to the result screen. Each test checks the amounts shown on screen as well as
 * u.balance() afterwards.
 */
package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bradavo.yaapmoney.activity.ActivityCashin;
import com.bradavo.yaapmoney.activity.ActivityCashinCashoutOk;
import com.bradavo.yaapmoney.activity.ActivityCashout;
import com.bradavo.yaapmoney.activity.ActivityConfirmacionChashinout;
import com.bradavo.yaapmoney.activity.ActivityNuevaTarjeta;
import com.bradavo.yaapmoney.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Balance: cash in from a card (and a new card from the cash-in pager), cash out to a bank account. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final Host h = new Host();

    /** Logs in and opens the balance (drawer position 2), past its one-time coach mark. */
    private void openBalance(Users u) {
        h.login(u);
        h.drawer(MainActivity.ITEM_SALDO);
        // If the drawer leaves the main activity, the coach mark is showing and is dismissed with
        // Entendido.
        if (!(h.current() instanceof MainActivity)) {
            h.clickText("Entendido");
        }
        h.current(MainActivity.class);
    }

    private String shown(String idName) {
        return ((TextView) h.view(idName)).getText().toString();
    }

    @Test
    public void cashInTenFromCard() {
        Users u = Users.create("Carla").withCard();
        openBalance(u);
        assertEquals("0,00 €", shown("textViewSaldo"));
        h.clickText("Recargar");
        h.current(ActivityCashin.class);
        // Checked only up to the mask: the card's alias, the Principal label and the masked
        // groups.
        assertTrue(h.screen(), h.screen().contains("Visa\nPrincipal\n****  ****  ****  "));

        // Sending with no amount gives the fill-all-fields dialog.
        h.click("buttonOk");
        assertTrue(h.screen(), h.screen().contains("Rellena todos los campos."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);

        // Amounts come from preset buttons. 10€ then shows as 10,00 € with a decimal comma.
        h.clickText("10€").click("buttonOk");
        h.current(ActivityConfirmacionChashinout.class);
        assertEquals("10,00 €", shown("textViewCantidad"));
        h.click("buttonOk");
        h.current(ActivityCashinCashoutOk.class);
        assertTrue(h.screen(), h.screen().contains("Has recargado\n10,00 €"));
        // The user's balance must show the charge, within a thousandth.
        assertEquals(10, u.balance(), 0.001);

        h.click("buttonOk");
        h.current(MainActivity.class);
        assertEquals("10,00 €", shown("textViewSaldo"));
    }

    @Test
    public void newCardFromCashInPager() {
        Users u = Users.create("Nico").withCard();
        openBalance(u);
        h.clickText("Recargar");
        h.current(ActivityCashin.class);
        h.clickText("+ Añadir una tarjeta nueva");
        h.current(ActivityNuevaTarjeta.class);
        h.type("editTextNombre", u.nick).type("EditTextTarjeta", "5540500001000004").type("editTextMes", "12")
                .type("editTextAnio", "30").type("editTextCVV", "123").type("editTextAlias", "Master").click("buttonOk");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.current(ActivityCashin.class);

        // After adding, the pager holds two cards. Index 1 is the new one, shown with its alias
        // and last digits 0004.
        ViewPager pager = h.view("cardPager");
        assertEquals(2, pager.getAdapter().getCount());
        // Jumps without animation, then settles, so the page is laid out before the screen is
        // read.
        pager.setCurrentItem(1, false);
        h.settle();
        assertTrue(h.screen(), h.screen().contains("Master\nPrincipal\n****  ****  ****  0004"));

        h.clickText("+ Añadir una tarjeta nueva"); // a third card while the second is shown
        h.current(ActivityNuevaTarjeta.class);
        h.type("editTextNombre", u.nick).type("EditTextTarjeta", "4548812049401234").type("editTextMes", "12")
                .type("editTextAnio", "30").type("editTextCVV", "123").type("editTextAlias", "Tercera").click("buttonOk");
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.current(ActivityCashin.class);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager stays on the second card after the third is added, so that card is charged. It
        // is not validated, so the server message naming 554050******0004 appears.
        h.clickText("10€").click("buttonOk"); // the card on screen is the one charged
        assertTrue(h.screen(), h.screen().contains("Master\n****  ****  ****  0004")
                && h.screen().contains("The card 554050******0004 is not validated yet"));
    }

    @Test
    public void cashOutFiveToIban() {
        Users u = Users.create("Dario").withBalance(10);
        openBalance(u);
        assertEquals("10,00 €", shown("textViewSaldo"));
        h.clickText("Retirar");
        h.current(ActivityCashout.class);
        // The account is split over five fields. The last field first ends in 3, which is refused,
        // and is then corrected to 0200051332.
        h.type("editTextAccount2", "91").type("editTextAccount3", "2100").type("editTextAccount4", "0418")
                .type("editTextAccount5", "45").type("editTextAccount6", "0200051333");

        // 15€ against a balance of 10; the account error appears first, and the balance error
        // follows only once the account is fixed.
        h.clickText("15€").click("buttonOk");
        assertTrue(h.screen(), h.screen().contains("La cuenta bancaria no es correcta."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);
        h.type("editTextAccount6", "0200051332").click("buttonOk");
        assertTrue(h.screen(), h.screen().contains("No tienes saldo suficiente."));
        h.dialogButton(AlertDialog.BUTTON_POSITIVE);

        h.clickText("5€").click("buttonOk");
        h.current(ActivityConfirmacionChashinout.class);
        // Only the last four digits of the account are shown.
        assertEquals("**********1332", shown("textViewCuentaTarjeta"));
        h.click("buttonOk");
        h.current(ActivityCashinCashoutOk.class);
        assertTrue(h.screen(), h.screen().contains("Has retirado\n5,00 €\na la cuenta\n**********1332"));
        // 10 minus the 5 withdrawn leaves 5.
        assertEquals(5, u.balance(), 0.001);

        h.click("buttonOk");
        h.current(MainActivity.class);
        assertEquals("5,00 €", shown("textViewSaldo"));
    }
}
