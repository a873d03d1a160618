/*
 * Checks Vault against the "vault" shared preferences: the stored text does not contain the plain
 * value, the value reads back intact, and a tampered entry reads as an empty string and is
 * removed.
 */
package it.solvonor.accessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void keepsAValueEncrypted() throws Exception {
        new Vault(app).put("session", "token-segreto");
        assertFalse(app.getSharedPreferences("vault", 0).getString("session", "").contains("token-segreto"));
        assertEquals("token-segreto", new Vault(app).get("session"));
    }

    @Test public void anUnreadableEntryComesBackEmptyAndIsDropped() throws Exception {
        new Vault(app).put("session", "token-segreto");
        String stored = app.getSharedPreferences("vault", 0).getString("session", "");
        // Changing the tail of the stored text makes the entry unreadable; commit writes it before
        // Vault reads it again.
        app.getSharedPreferences("vault", 0).edit().putString("session", stored.substring(0, stored.length() - 4) + "AAAA").commit();
        assertEquals("", new Vault(app).get("session"));
        assertFalse(app.getSharedPreferences("vault", 0).contains("session"));
    }
}
