package it.solvonor.accessi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Portal;

/**
 * The app's start here: MainActivity launched under Robolectric, its host, with the portal
 * stand-in in the same JVM; prints what the screen shows. Not a test: run it with -Dtest=Avvio.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {
    @Test public void avvia() throws Exception {
        // Started first: the activity calls the portal as soon as it is created.
        Portal.start();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- AVPCVV Accessi ---\n" + MainActivityTest.screen(activity));
    }
}
