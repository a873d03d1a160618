/*
 * Tests LocationGate with the test class itself as Ui and Result, recording the last notice's
 * text, action label and retry, and the location passed to ready. It covers the step
 * LocationPermissionPolicy.evaluate picks, the path from a denied permission to the app settings,
 * the filtering of unsuitable fixes, and the retry after a timeout. Fixes are fed through
 * Robolectric's ShadowLocationManager, and the main looper is advanced in fake time.
 */
package it.solvonor.accessi;

import static it.solvonor.accessi.LocationPermissionPolicy.State.APP_SETTINGS;
import static it.solvonor.accessi.LocationPermissionPolicy.State.EXPLAIN;
import static it.solvonor.accessi.LocationPermissionPolicy.State.LOCATION_SETTINGS;
import static it.solvonor.accessi.LocationPermissionPolicy.State.READY;
import static it.solvonor.accessi.LocationPermissionPolicy.State.REQUEST;
import static it.solvonor.accessi.LocationPermissionPolicy.evaluate;
import static it.solvonor.accessi.MainActivityTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationGateTest implements LocationGate.Ui, LocationGate.Result {
    /**
     * A real activity supplies the context and the permission requests, but this gate is separate
     * from the activity's own gate, so notices reach this test.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final LocationGate gate = new LocationGate(activity, this);
    private final ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
    private String notice, action;
    private Runnable retry;
    private Location ready;

    @Override public void notice(String body, String action, Runnable retry, Runnable cancel) { notice = body; this.action = action; this.retry = retry; }
    @Override public void clearNotice() { notice = null; }
    @Override public void ready(Location location) { ready = location; }
    @Override public void cancelled() {}

    /** The gate asks for a fix a second at most. */
    private void deliver(Location fix) {
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test public void thePolicyPicksTheStep() {
        assertEquals(READY, evaluate(true, true, false, true));
        assertEquals(LOCATION_SETTINGS, evaluate(true, false, false, false));
        assertEquals(EXPLAIN, evaluate(false, true, true, true));
        assertEquals(REQUEST, evaluate(false, false, false, true));
        assertEquals(APP_SETTINGS, evaluate(false, true, false, true));
    }

    @Test public void aDeniedPermissionLeadsToTheAppSettings() {
        gate.request(50, this);
        // Without the permission, the first request asks with the gate's own code.
        assertEquals(LocationGate.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // 7302 is the activity's arrival code, not the gate's, so the gate returns false and
        // leaves the result to its caller.
        assertFalse(gate.permissionResult(7302));
        gate.permissionResult(LocationGate.REQUEST_CODE);
        // With the permission still missing, the first notice offers "Riprova"; retrying moves to
        // "Abilita posizione", whose retry opens the app's details screen.
        assertEquals("Riprova", action);
        retry.run();
        assertEquals("Abilita posizione", action);
        retry.run();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void staleInaccurateAndMockFixesAreSkipped() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gate.request(20, this);
        Location stale = fix(45, 7, 5);
        // Ages the fix by 31 s, enough for the gate to treat it as stale.
        stale.setElapsedRealtimeNanos(stale.getElapsedRealtimeNanos() - 31_000_000_000L);
        deliver(stale);
        // An accuracy of 21 m misses the required 20 m; the later 20 m fix passes, so the limit is
        // inclusive.
        deliver(fix(45, 7, 21));
        Location mock = fix(45, 7, 5);
        mock.setMock(true);
        // Fresh and precise, but rejected because it is flagged as mock.
        deliver(mock);
        assertNull(ready);
        deliver(fix(45, 7, 20));
        assertEquals(20, ready.getAccuracy(), 0);
    }

    @Test public void theTimeoutOffersARetry() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gate.request(20, this);
        // With no fix for 20 s, the gate offers a retry; after retry the notice offers only
        // "Annulla" while it waits, and a fix that arrives then still completes the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Riprova", action);
        retry.run();
        assertEquals("Annulla", action);
        deliver(fix(45, 7, 5));
        assertEquals(5, ready.getAccuracy(), 0);
    }
}
