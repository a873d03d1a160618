/*
 * Tests the widget side. It covers pinning a command with Widgets.pin, the click that opens
 * MainActivity with the command's extras, the refusal to save for a widget id bound to another
 * provider, and the removal of a deleted widget's entry ("w" plus its id) from the "widgets"
 * preferences. Robolectric's ShadowAppWidgetManager acts as the launcher.
 */
package it.solvonor.accessi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * A second provider of this app, used to bind an id that Widgets must refuse.
     */
    public static class Other extends AppWidgetProvider {}

    /** The provider, known to the launcher as the manifest declares it; a widget of it when id is not 0. */
    private int install(Class<?> provider, int id) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(manager).addInstalledProvider(info);
        // An id of 0 binds nothing, because pinning creates its own id.
        if (id != 0) shadowOf(manager).bindAppWidgetId(id, info.provider);
        return id;
    }

    @Test public void aPinnedCommandShowsAndOpensTheApp() {
        install(Widgets.class, 0);
        // MainActivity treats a false return from pin as the launcher refusing widgets, so support
        // is switched on here.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        assertTrue(Widgets.pin(app, "cancello", "Cancello carraio", "apri", "Apri"));
        // Idling lets the pin complete, after which the widget has its id and its views.
        shadowOf(Looper.getMainLooper()).idle();
        int id = manager.getAppWidgetIds(new ComponentName(app, Widgets.class))[0];
        TextView button = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_button);
        // The action label and the resource name appear on two lines.
        assertEquals("Apri\nCancello carraio", button.getText().toString());
        button.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("cancello", open.getStringExtra("widget_resource"));
        assertEquals("apri", open.getStringExtra("widget_action"));
    }

    @Test public void aWidgetOfAnotherProviderIsRefused() {
        int other = install(Other.class, 7);
        // Id 7 is bound to Other, so save throws and writes nothing.
        assertThrows(Exception.class, () -> Widgets.save(app, other, "cancello", "Cancello carraio", "apri", "Apri"));
        assertFalse(app.getSharedPreferences("widgets", 0).contains("w" + other));
    }

    @Test public void aDeletedWidgetForgetsItsCommand() throws Exception {
        int id = install(Widgets.class, 8);
        Widgets.save(app, id, "cancello", "Cancello carraio", "apri", "Apri");
        assertTrue(app.getSharedPreferences("widgets", 0).contains("w" + id));
        // An explicit deletion broadcast to Widgets carrying the id, which AppWidgetProvider
        // passes on to onDeleted.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, Widgets.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("widgets", 0).contains("w" + id));
    }
}
