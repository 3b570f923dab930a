package com.bradavo.yaapmoney;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Starts the app as its user does: the launcher activity, against the server that `server.url` names. It follows
 * each activity that the app starts and prints what each screen shows. What the user does comes from the
 * system property `steps` (separated by `;`) and then, if `input` names a file, from its lines as they are
 * written, until `quit`:
 * `type ID TEXT`, `click ID`, `tap TEXT` (a button, link or list row by its text), `ok`/`cancel` (the dialog's
 * buttons), `back`, `home` (the action bar's app icon: opens the drawer), `touch X Y` (a finger on the screen at
 * those pixels, on whatever is on top there), `slide ID` (across a slide-to-send button), `wait MS`, `show`.
 * Run: mvn -q test -Dtest=Launcher -Dserver.url=http://127.0.0.1:8089/money [-Dsteps=...] [-Dinput=FILE]
 * [-Dagenda="name,phone;..."] (the phone's contacts)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws IOException, InterruptedException {
        Host host = new Host();
        // -Dagenda="name,phone;name,phone": the phone's contacts
        Agenda.install();
        for (String contact : System.getProperty("agenda", "").split(";")) {
            if (!contact.isBlank()) {
                Agenda.add(contact.split(",")[0], contact.split(",")[1], null);
            }
        }
        host.onShown = a -> System.out.println("== " + a.getClass().getSimpleName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.start(launch);
        host.advance(2000);
        show(host);
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.isBlank() && !doStep(host, step.trim())) {
                return;
            }
        }
        String input = System.getProperty("input");
        if (input == null) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(input))) {
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    Thread.sleep(200);
                } else if (!line.isBlank() && !doStep(host, line.trim())) {
                    return;
                }
            }
        }
    }

    private static boolean doStep(Host host, String step) {
        System.out.println("> " + step);
        String[] p = step.split(" ", 3);
        try {
            switch (p[0]) {
                case "quit": return false;
                case "type": host.type(p[1], p.length > 2 ? p[2] : ""); break;
                case "click": host.click(p[1]); break;
                case "tap": host.clickText(step.substring(4)); break;
                case "ok": host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); break;
                case "cancel": host.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); break;
                case "back": host.back(); break;
                case "touch": host.touch(Float.parseFloat(p[1]), Float.parseFloat(p[1]), Float.parseFloat(p[2])); break;
                case "slide": host.slide(p[1]); break;
                case "home": home(host); break;
                case "wait": host.advance(Long.parseLong(p[1])); break;
                default: break;
            }
        } catch (RuntimeException | AssertionError e) {
            System.out.println("!! " + e.getMessage());
        }
        show(host);
        return host.current() != null;
    }

    /** The action bar's app icon; the drawer slides in as the screen is drawn, so it is drawn a few times. */
    private static void home(Host host) {
        host.current().onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        android.view.View decor = host.current().getWindow().getDecorView();
        for (int i = 0; i < 20; i++) {
            host.advance(50);
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                    decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
        host.settle();
    }

    private static int toasts;

    private static void show(Host host) {
        Activity a = host.current();
        System.out.println(a == null ? "(the app has closed)" : "-- " + host.describe().replace("\n", "\n   "));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }
}
