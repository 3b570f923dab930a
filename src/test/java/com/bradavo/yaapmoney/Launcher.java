/*
 * Runs the app on a simulated phone and turns textual steps into user actions and phone events,
 * printing the screen after each one. run() sets up the contacts and the gallery, launches the
 * app's launcher intent and then hands each step to doStep, first from the `steps` property and
 * then from the input file. The input file is read as it grows, so a person or script can keep
 * appending steps. doStep dispatches on the first word, and any failure is printed instead of
 * ending the run. Static counters and the seen list make show() print only toasts, notifications,
 * badges and outgoing intents that are new since its last call.
 */
package com.bradavo.yaapmoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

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
 * `type ID TEXT`, `click ID` (an id of the app's, or else of the platform's: `search_src_text` is the action bar's
 * search box), `tap TEXT` (a button, link or list row by its text, the window on top first: a dialog, or a popup
 * such as a spinner's list), `ok`/`cancel` (the dialog's buttons), `back`, `home` (the action bar's app icon: opens
 * the drawer), `touch X Y` (a finger on the screen at those pixels, on whatever is on top there: the dialog or popup
 * that covers that point, else the screen), `drag X0 Y0 X1 Y1` (a finger from one point to the other: a swipe),
 * `hold X Y` or `hold ID` (a long press), `scroll ID [PIXELS]` or `scroll X Y [PIXELS]` (a finger drags that view,
 * or the one under it that scrolls, up by PIXELS, down when negative; three quarters of it when not given: a list, a
 * date picker's wheel, `day`, `month` or `year`), `slide ID` (a slide-to-send button, from its thumb to the other
 * end), `wait MS`, `show` (each window's texts, a dialog's after `[dialog]`, a popup's after `[popup]`, and the
 * value each wheel shows). The host puts a dialog at the screen's top left corner, a popup where the app asks.
 * After each step the screen is drawn as time passes until nothing on it moves.
 * The rest of the phone: `push [KEY=VALUE ...] [TEXT]` (a GCM message to the app's GCMIntentService, TEXT as its
 * `mensaje`, e.g. `push badge=2 Beto te pide 3 €`), `sms TEXT` (an incoming SMS), `open N` (the N-th notification
 * that the app posted, as the status bar opens it), `start NAME` (an activity of the app by its class name, as
 * `am start` does). Notifications the app posts, its icon's badge and intents it hands to other apps (share,
 * browser) are printed; `-Dgallery=FILE` puts a gallery on the phone that answers a pick of an image with that file.
 * Run: mvn -q test -Dtest=Launcher -Dserver.url=http://127.0.0.1:8089/money [-Dsteps=...] [-Dinput=FILE]
 * [-Dagenda="name,phone,email;..."] (the phone's contacts; the phone or the e-mail may be empty) [-Dgallery=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws IOException, InterruptedException {
        // One Host for the whole run: every step acts on the same activity stack and simulated
        // clock.
        Host host = new Host();
        // -Dagenda="name,phone,email;name,phone": the phone's contacts (an empty phone or e-mail: none)
        Agenda.install();
        // An empty or unset property splits to a single blank entry, and the check below skips it,
        // so no contact is added.
        for (String contact : System.getProperty("agenda", "").split(";")) {
            // Appending two commas and splitting with limit -1 always yields at least three
            // fields. For example, `X,123` becomes `X,123,,`, which splits to X, 123, "" and "",
            // so a missing e-mail is a blank field rather than an index error.
            String[] c = (contact + ",,").split(",", -1);
            if (!contact.isBlank()) {
                Agenda.add(c[0], c[1].isBlank() ? null : c[1].trim(), c[2].isBlank() ? null : c[2].trim());
            }
        }
        if (System.getProperty("gallery") != null) { // -Dgallery=FILE: the photo that the phone's gallery gives
            host.gallery(new java.io.File(System.getProperty("gallery")));
        }
        // Prints `== ` and the activity's simple class name for each activity passed to it, which
        // marks every screen change in the output.
        host.onShown = a -> System.out.println("== " + a.getClass().getSimpleName());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.start(launch);
        // Lets two seconds of simulated time pass so that a timed splash screen can move on before
        // the first screen is printed.
        host.advance(2000);
        host.display();
        show(host);
        String steps = System.getProperty("steps", "");
        // Steps from the property run first. A `quit`, or the app closing, ends the run before the
        // input file is opened.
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
            // The loop only ends through doStep returning false. At the end of the file it sleeps
            // 200 ms and reads again, so lines appended later are still picked up.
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
        // p keeps everything after the second space as one field, for text that contains spaces. a
        // splits on runs of spaces, for numeric arguments.
        String[] p = step.split(" ", 3);
        String[] a = step.split(" +");
        try {
            switch (p[0]) {
                case "quit": return false;
                case "type": host.type(p[1], p.length > 2 ? p[2] : ""); break;
                case "click": host.click(p[1]); break;
                // substring(4) drops `tap ` and keeps the rest as written, spaces included.
                case "tap": host.clickText(step.substring(4)); break;
                case "ok": host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); break;
                case "cancel": host.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); break;
                case "back": host.back(); break;
                // The same start and end point makes a tap at X Y.
                case "touch": host.touch(f(a[1]), f(a[2]), f(a[1]), f(a[2]), false); break;
                case "drag": host.touch(f(a[1]), f(a[2]), f(a[3]), f(a[4]), false); break;
                case "hold": // `hold X Y` or `hold ID`
                    if (a.length > 2) {
                        host.hold(f(a[1]), f(a[2]));
                    } else {
                        host.hold(a[1]);
                    }
                    break;
                case "scroll": scroll(host, a); break;
                case "slide": host.slide(p[1]); break;
                case "home":
                    // Sends the action bar's home item straight to the current activity, as if its
                    // app icon had been pressed.
                    host.current().onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
                    break;
                case "push": push(host, step.substring(4).trim()); break;
                case "sms": host.sms("+34600000000", step.substring(3).trim()); break;
                // N counts from 1 in the order notifications were first printed. Firing the
                // notification's content intent and then settling lets the activity it opens come
                // up.
                case "open": seen.get(Integer.parseInt(p[1]) - 1).contentIntent.send(); host.settle(); break;
                case "start": start(host, p[1]); break;
                case "wait": host.advance(Long.parseLong(p[1])); break;
                default: break;
            }
            // After the last activity has finished there is no screen left to draw.
            if (host.current() != null) {
                host.display();
            }
        } catch (RuntimeException | AssertionError | android.app.PendingIntent.CanceledException e) {
            System.out.println("!! " + e.getMessage());
        }
        show(host);
        // False, which ends the run, once the app has no current activity.
        return host.current() != null;
    }

    /** `push [KEY=VALUE ...] [TEXT]`: a GCM message with those extras (badge=2, idcampaign=7), TEXT as `mensaje`. */
    private static void push(Host host, String rest) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "do_not_collapse");
        // Takes KEY=VALUE pairs from the front for as long as they match. For `badge=2 hola`, the
        // pair is badge and 2, and substring(5+1+1) leaves `hola` after the trim. `hola` is not a
        // pair, so it becomes the message.
        while (rest.matches("\\w+=\\S*( .*)?")) {
            String[] pair = rest.split(" ", 2)[0].split("=", 2);
            push.putExtra(pair[0], pair[1]);
            rest = rest.substring(pair[0].length() + pair[1].length() + 1).trim();
        }
        if (!rest.isEmpty()) {
            push.putExtra("mensaje", rest);
        }
        host.broadcast(push);
    }

    /** `start NAME`: an activity of the app by its class name (simple or full), as `am start` would. */
    private static void start(Host host, String name) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        try {
            // Activities are checked in manifest order, and the first one whose full name equals
            // NAME or ends with `.NAME` is started.
            for (android.content.pm.ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.equals(name) || info.name.endsWith("." + name)) {
                    host.start(new Intent().setClassName(app, info.name));
                    return;
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the manifest lists no such activity. doStep catches it and prints it.
        throw new AssertionError("no activity " + name + " in the manifest");
    }

    private static float f(String number) {
        return Float.parseFloat(number);
    }

    /**
     * `scroll ID [PIXELS]` or `scroll X Y [PIXELS]`: the view with that id, or the innermost view under the finger
     * that scrolls, dragged up by PIXELS (down when negative; three quarters of its height when not given).
     */
    private static void scroll(Host host, String[] a) {
        // The point form needs both a[1] and a[2] to look like numbers. Otherwise a[1] is taken as
        // an id, so `scroll list 100` scrolls the view with id `list` by 100.
        boolean byPoint = a.length > 2 && a[1].matches("-?[0-9.]+") && a[2].matches("-?[0-9.]+");
        View v = byPoint ? scrollable(host.window(f(a[1]), f(a[2])), f(a[1]), f(a[2])) : host.shown(a[1]);
        if (v == null) {
            throw new AssertionError("nothing scrolls at " + a[1] + " " + a[2]);
        }
        // The index of the optional PIXELS argument: after X Y in the point form, after ID
        // otherwise.
        int given = byPoint ? 3 : 2;
        int page = v.getHeight() > 0 ? v.getHeight() : v.getRootView().getHeight(); // a web view has no height here
        // Without PIXELS a view 800 pixels tall is dragged 800 * 3 / 4 = 600 pixels up.
        host.scroll(v, a.length > given ? Integer.parseInt(a[given]) : page * 3 / 4);
    }

    /**
     * Searches depth first for the innermost view under the point that can scroll either way.
     * Children are tried from last to first, which are drawn on top, so the view the finger
     * actually covers wins over those beneath it. Hidden views and views that do not contain the
     * point end the search on that branch with null.
     */
    private static View scrollable(View v, float x, float y) {
        if (!v.isShown() || !Host.covers(v, x, y)) {
            return null;
        }
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = scrollable(((ViewGroup) v).getChildAt(i), x, y);
            if (found != null) {
                return found;
            }
        }
        // A WebView counts as scrollable even when canScrollVertically reports no room in either
        // direction.
        boolean scrolls = v.canScrollVertically(1) || v.canScrollVertically(-1) || v instanceof android.webkit.WebView;
        return scrolls ? v : null;
    }

    /**
     * How many toasts and broadcasts show() has already printed, so that each call reports only
     * new ones.
     */
    private static int toasts;
    private static int broadcasts;
    /** The notifications that the app has posted, as the status bar lists them: `open N` opens the N-th. */
    private static final java.util.List<Notification> seen = new java.util.ArrayList<>();

    private static void show(Host host) {
        Activity a = host.current();
        System.out.println(a == null ? "(the app has closed)" : "-- " + host.describe().replace("\n", "\n   "));
        // When several toasts appeared since the last call, only the latest one's text is printed,
        // although the counter moves past all of them.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // A notification is added once, the first time it is seen, so its number stays the
            // same for `open N` on later steps.
            if (!seen.contains(n)) {
                seen.add(n);
                System.out.println("   [notification " + seen.size() + "] " + shadowOf(n).getContentTitle() + ": "
                        + shadowOf(n).getContentText());
            }
        }
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The counter moves over every new broadcast, but only badge updates are printed.
        for (; broadcasts < sent.size(); broadcasts++) { // the home screen shows the app icon's badge
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(broadcasts).getAction())) {
                System.out.println("   [badge] " + sent.get(broadcasts).getIntExtra("badge_count", 0));
            }
        }
        // Draining the queue prints each outgoing intent once. A chooser's wrapped intent, taken
        // from EXTRA_INTENT, is printed after it.
        while (!host.external.isEmpty()) { // what the app hands to other apps
            Intent i = host.external.poll();
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("   [to another app] " + outside(i) + (inner == null ? "" : ": " + outside(inner)));
        }
    }

    private static String outside(Intent i) {
        // Builds the action, then each non-null part in the fixed order type, data, title,
        // subject, text, joined by ` | `. String.valueOf turns a missing action into `null`.
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        for (Object part : new Object[] {i.getType(), i.getData(), i.getCharSequenceExtra(Intent.EXTRA_TITLE),
                i.getStringExtra(Intent.EXTRA_SUBJECT), i.getCharSequenceExtra(Intent.EXTRA_TEXT)}) {
            if (part != null) {
                sb.append(" | ").append(part);
            }
        }
        return sb.toString();
    }
}
