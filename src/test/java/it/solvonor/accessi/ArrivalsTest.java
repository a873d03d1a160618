/*
 * Checks under Robolectric that Arrivals.sync registers the arrival geofence only while the portal
 * flag, the user's "enabled" preference, all three permissions and a stored session all hold, and
 * that the boot broadcast registers it again. The PlayServices stub records registered fences in
 * FENCES. setUp makes every condition true, and each test then takes one condition away.
 */
package it.solvonor.accessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    private final Application app = RuntimeEnvironment.getApplication();
    private final JSONObject geo = new JSONObject(Map.of("notify_arrival", true, "latitude", 45.0703, "longitude", 7.6869, "diameter_m", 400));

    @Before public void everythingHolds() throws Exception {
        app.getSharedPreferences("arrival", 0).edit().putBoolean("enabled", true).apply();
        shadowOf(app).grantPermissions(PERMISSIONS);
        new Vault(app).put("session", "token");
    }

    /**
     * This helper never clears FENCES itself, so a false result means that sync removed the fence
     * an earlier call had registered; the looper is idled so the registration can complete.
     */
    private boolean registered() {
        Arrivals.sync(app, geo);
        shadowOf(Looper.getMainLooper()).idle();
        return !PlayServices.FENCES.isEmpty();
    }

    @Test public void syncRegistersOnlyWhenEveryConditionHolds() throws Exception {
        assertTrue(registered());
        // The radius is half of diameter_m: 400 gives 200.
        assertEquals(200, PlayServices.FENCES.get("avpcvv-arrival").geofence().getRadius(), 0);
        geo.put("notify_arrival", false);
        assertFalse(registered());
        geo.put("notify_arrival", true);
        app.getSharedPreferences("arrival", 0).edit().putBoolean("enabled", false).apply();
        assertFalse(registered());
        app.getSharedPreferences("arrival", 0).edit().putBoolean("enabled", true).apply();
        // Each permission is denied on its own and then granted back, so the loop shows that each
        // one is required.
        for (String permission : PERMISSIONS) {
            assertTrue(registered());
            shadowOf(app).denyPermissions(permission);
            assertFalse(registered());
            shadowOf(app).grantPermissions(permission);
        }
        new Vault(app).remove("session");
        assertFalse(registered());
    }

    @Test public void bootRegistersTheSavedZoneAgain() {
        assertTrue(registered());
        PlayServices.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The fences were cleared by reset and the boot path is given no geo object, so the
        // latitude must come from what sync saved.
        assertEquals(45.0703, PlayServices.FENCES.get("avpcvv-arrival").geofence().getLatitude(), 1e-9);
    }
}
