package com.bradavo.yaapmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bradavo.yaapmoney.activity.ActivityMensajeRespuesta;
import com.bradavo.yaapmoney.activity.ActivityOtp;
import com.bradavo.yaapmoney.activity.ActivitySplash;
import com.bradavo.yaapmoney.activity.ActivityTarjeta;
import com.bradavo.yaapmoney.activity.FragmentActivityRegistroInducido2;
import com.bradavo.yaapmoney.activity.FragmentActivityRegistroMejorado1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Induced registration: a new user registers while sending a first euro to a friend from the phone's agenda. */
@RunWith(RobolectricTestRunner.class)
public class InducedRegistrationTest {

    /** The phone's agenda, which Robolectric lacks: one contact with one phone. */
    public static class Agenda extends ContentProvider {
        static String name, phone;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/contacts")) {
                c.addRow(new Object[] {1, name, null, null});
            } else if (uri.getPath().endsWith("/phones")) {
                c.addRow(new Object[] {1, phone});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Host h = new Host();

    /** A tap on the coach's dim layer, which covers the screen. */
    private void coach() {
        h.touch(5, 5, h.current().getWindow().getDecorView().getHeight() / 2f);
    }

    @Test
    public void sendsTheFirstEuroToAFriend() {
        Users bea = Users.create("Bea");
        Agenda.name = "Bea Prueba";
        Agenda.phone = bea.phone;
        Robolectric.setupContentProvider(Agenda.class, ContactsContract.AUTHORITY);
        System.setProperty("welcome.credit", "1");
        try {
            h.start(ActivitySplash.class);
            h.advance(2000);
            h.clickText("Empezar");
            h.current(FragmentActivityRegistroInducido2.class);
            coach();
            coach();
            h.current(FragmentActivityRegistroMejorado1.class);
            String u = Host.unique();
            String phone = "7" + String.format("%08d", Integer.parseInt(u) % 100000000);
            h.type("editTextNombre", "Carla Nueva").type("editTextTelefono", phone)
                    .type("editTextEmail", "carla" + u + "@example.com").type("editTextContrasenia", "secreto1")
                    .type("editTextRespuestaPreguntaSeguridad", "Toby").click("checkBoxAcepto").click("buttonEnviar");
            h.current(ActivityOtp.class);
            h.type("editTextOtp", Host.server().lastOtp(phone)).click("buttonVerificar");
            h.current(FragmentActivityRegistroInducido2.class);
            coach();
            h.clickText("Bea Prueba");
            coach();
            coach();
            h.current(ActivityMensajeRespuesta.class);
            h.click("buttonOk");
            assertTrue(h.describe(), h.screen().contains("Escribe un mensaje antes de enviar."));
            h.dialogButton(AlertDialog.BUTTON_POSITIVE);
            h.type("editTextMensaje", "Un euro para ti").click("buttonOk");
            h.current(FragmentActivityRegistroInducido2.class);
            h.slide("buttonOk");
            h.current(ActivityTarjeta.class);
            assertEquals(1.0, bea.balance(), 0.001);
        } finally {
            System.clearProperty("welcome.credit");
        }
    }
}
