/*
 * Drives MainActivity end to end under Robolectric against the Portal stub, which is started
 * before each test and answered from the activity's worker thread. Helpers read the screen by
 * walking the view tree, click by label, and poll with until(), because the portal's replies
 * arrive off the main thread. signIn() stores a real token through Api.call, so a test can start
 * on the command list. fix() builds fresh locations and is shared with LocationGateTest.
 */
package it.solvonor.accessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PlayServices;
import stubs.Portal;

/** Sign-in, commands, widgets, arrivals and the portal's 401 and 426 through MainActivity, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The portal stub's arrival zone; adding 0.01° of latitude, about 1.1 km, puts a fix well
     * outside its 400 m diameter.
     */
    static final double LATITUDE = 45.0703, LONGITUDE = 7.6869;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void portal() throws Exception {
        Portal.start();
    }

    @Test public void signInListsTheCommands() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With empty fields the click only shows the validation message; no call is made.
        click(activity, "Accedi");
        assertTrue(screen(activity).contains("Inserisci nome utente e password."));
        // Fields come in view order: name first, then password.
        List<View> fields = views(activity).stream().filter(view -> view instanceof EditText).toList();
        ((EditText) fields.get(0)).setText("mario.rossi");
        ((EditText) fields.get(1)).setText("cancello2026");
        click(activity, "Accedi");
        until(() -> screen(activity).contains("Cancello carraio"));
        assertTrue(screen(activity).contains("Porta magazzino\nSblocca"));
        assertFalse(new Vault(app).get("session").isEmpty());
    }

    @Test public void aConfirmedCommandReachesThePortal() throws Exception {
        signIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        until(() -> screen(activity).contains("Apri"));
        click(activity, "Apri");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationGate.REQUEST_CODE, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Robolectric does not deliver permission results by itself, so the test calls back with
        // two PERMISSION_GRANTED values (0), which the activity forwards to the gate.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // Once this fix reaches the gate, ready runs and the command is posted, and the portal's
        // detail text appears in the status.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LATITUDE, LONGITUDE, 10));
        until(() -> screen(activity).contains("Apri: Cancello carraio, comando inviato"));
    }

    @Test public void aWidgetOpensOnItsCommand() throws Exception {
        signIn();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("widget_resource", "magazzino").putExtra("widget_action", "sblocca")).setup();
        // The confirm dialog opens with no click, from the widget extras alone.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Confermi «Sblocca» per Porta magazzino?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void aDwellInTheZoneNotifiesAndOpensTheApp() throws Exception {
        signIn();
        app.getSharedPreferences("arrival", 0).edit().putBoolean("enabled", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupActivity(MainActivity.class);
        // The fence appears once show() has synced Arrivals with the portal's geo object.
        until(() -> !PlayServices.FENCES.isEmpty());
        LocationManager location = app.getSystemService(LocationManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The fix taken after the dwell lies outside the zone: the portal answers no resources.
        shadowOf(location).simulateLocation(fix(LATITUDE, LONGITUDE, 10));
        PlayServices.dwell(app);
        // The last simulated location counts, so this dwell ends with a fix outside the zone.
        shadowOf(location).simulateLocation(fix(LATITUDE + 0.01, LONGITUDE, 10));
        long end = System.currentTimeMillis() + 1500;
        // Gives the receiver 1.5 s of real time before the test checks that no notification was
        // posted.
        until(() -> System.currentTimeMillis() > end);
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(location).simulateLocation(fix(LATITUDE, LONGITUDE, 10));
        PlayServices.dwell(app);
        until(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification's intent carries the arrival extra, so the reopened list starts with
        // the zone message.
        Activity reopened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        until(() -> screen(reopened).contains("Sei nella zona ACME"));
    }

    @Test public void anExpiredSessionSignsOutAndStopsTheAlerts() throws Exception {
        // The portal stub rejects this token, and the 401 clears both the session and the fence.
        new Vault(app).put("session", "scaduta");
        app.getSharedPreferences("arrival", 0).edit().putBoolean("enabled", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        JSONObject geo = new JSONObject(Map.of("notify_arrival", true, "latitude", LATITUDE, "longitude", LONGITUDE, "diameter_m", 400));
        Arrivals.sync(app, geo);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlayServices.FENCES.isEmpty());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        until(() -> screen(activity).contains("Sessione scaduta, accedi di nuovo"));
        assertTrue(screen(activity).contains("Accedi"));
        assertTrue(new Vault(app).get("session").isEmpty());
        assertTrue(PlayServices.FENCES.isEmpty());
        // A 401 with an empty body, as a proxy may send it, signs out the same way.
        new Vault(app).put("session", "scaduta");
        Arrivals.sync(app, geo);
        assertFalse(PlayServices.FENCES.isEmpty());
        // A temporary context on the stub's HttpServer answers 401 with no body (length -1); the
        // finally block removes it so other tests still reach the stub.
        HttpContext bare = Portal.server.createContext("/v1/resources", exchange -> { exchange.sendResponseHeaders(401, -1); exchange.close(); });
        try {
            assertThrows(Exception.class, () -> Api.call(app, "/v1/resources", null));
        } finally {
            Portal.server.removeContext(bare);
        }
        assertTrue(new Vault(app).get("session").isEmpty());
        assertTrue(PlayServices.FENCES.isEmpty());
    }

    @Test public void aRequiredUpdateIsShown() throws Exception {
        signIn();
        // With versionCode 1, the portal refuses the call and its update message reaches the
        // status.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        until(() -> screen(activity).contains("Aggiornamento app obbligatorio"));
    }

    private void signIn() throws Exception {
        JSONObject login = new JSONObject(Map.of("username", "mario.rossi", "password", "cancello2026"));
        // Talks to the portal directly and skips the form.
        new Vault(app).put("session", Api.call(app, "/v1/login", login).getString("token"));
    }

    static Location fix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Wall time and elapsed realtime are both set to now, so the gate sees the fix as fresh.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Runs the main looper, waiting for the portal's answers, until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the looper first so that UI posts from the worker run; the final
        // assertTrue fails the test if the condition still does not hold after 500 rounds of 20
        // ms.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(Activity activity, String label) {
        // The cast holds because views() returns only TextViews, buttons included; every view with
        // a matching label is clicked.
        for (View view : views(activity)) if (label.equals(((TextView) view).getText().toString())) view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows, a line per view; an empty field shows its hint in brackets. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity)) {
            TextView text = (TextView) view;
            out.append(text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : text.getText()).append('\n');
        }
        return out.toString();
    }

    static List<View> views(Activity activity) {
        List<View> found = new ArrayList<>();
        // Starts from the activity's decor view, so dialogs, which have windows of their own, are
        // not included; tests read them through ShadowAlertDialog.
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view instanceof TextView) found.add(view);
        // Depth first, in child order, so fields and buttons come out in the order they were
        // added.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
    }
}
