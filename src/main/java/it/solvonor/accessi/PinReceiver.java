package it.solvonor.accessi;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stores the widget configuration when Android reports a pinned widget. */
public final class PinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extra yields the invalid ID, which then fails the ownership check in
        // Widgets.save.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Any failure, including a foreign widget ID or JSON error, drops the configuration
        // without crashing the receiver.
        try {
            Widgets.save(context, widgetId, intent.getStringExtra("resource"),
                    intent.getStringExtra("name"), intent.getStringExtra("action"),
                    intent.getStringExtra("label"));
        } catch (Exception ignored) {
            // Widgets not owned by this app and malformed data are ignored.
        }
    }
}
