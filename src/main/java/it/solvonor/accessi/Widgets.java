/*
 * Keeps one command per home-screen widget as JSON in the "widgets" preferences, under "w" plus
 * the widget id. pin asks the launcher to add a widget and carries the command in a broadcast to
 * PinReceiver, which then calls save. save checks ownership, stores the command and renders the
 * widget; update turns the stored command into the button text and a tap that opens MainActivity
 * with the resource and action as extras. onUpdate re-renders widgets, and onDeleted drops their
 * entries.
 */
package it.solvonor.accessi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.UUID;

import org.json.JSONObject;

public final class Widgets extends AppWidgetProvider {
    /**
     * Returns false for ids with no widget info or a different provider.
     */
    public static boolean owned(Context context, int widgetId) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(context)
                .getAppWidgetInfo(widgetId);
        return info != null && new ComponentName(context, Widgets.class).equals(info.provider);
    }

    /** Stores a widget's command after checking that the widget belongs to this provider. */
    public static void save(Context context, int widgetId, String resource, String name,
            String action, String label) throws Exception {
        // Ids belonging to other providers are rejected before anything is written.
        if (!owned(context, widgetId)) throw new Exception("Widget non valido");
        // JSONObject.put with a null value leaves the key out, so missing extras fall back to
        // defaults in update.
        JSONObject payload = new JSONObject()
                .put("resource", resource).put("name", name)
                .put("action", action).put("label", label);
        context.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit()
                .putString("w" + widgetId, payload.toString()).apply();
        // Renders at once instead of waiting for the next onUpdate.
        update(context, widgetId);
    }

    public static void update(Context context, int widgetId) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The id-bearing data URI and request code give each widget its own PendingIntent, so
        // FLAG_UPDATE_CURRENT doesn't overwrite other widgets' extras.
        Intent open = new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setData(Uri.parse("avpcvv-widget:" + widgetId));
        String title = "AVPCVV Accessi";
        try {
            // A missing entry parses as "{}", giving "Comandi\nAVPCVV" and empty resource and
            // action extras.
            JSONObject data = new JSONObject(context.getSharedPreferences("widgets",
                    Context.MODE_PRIVATE).getString("w" + widgetId, "{}"));
            // For example, label "Apri" and name "Cancello" give "Apri\nCancello".
            title = data.optString("label", "Comandi") + "\n" + data.optString("name", "AVPCVV");
            open.putExtra("widget_resource", data.optString("resource"))
                    .putExtra("widget_action", data.optString("action"));
        } catch (Exception malformed) {
            // The default widget opens the ordinary app start screen.
        }
        view.setTextViewText(R.id.widget_button, title);
        view.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getActivity(context,
                widgetId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, view);
    }

    public static boolean pin(Context context, String resource, String name, String action,
            String label) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (!manager.isRequestPinAppWidgetSupported()) return false;
        // The random data URI keeps each pin callback distinct; the intent is mutable so the
        // launcher can add the new widget id.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PinReceiver.class).setData(
                        Uri.parse("avpcvv-pin:" + UUID.randomUUID()))
                        .putExtra("resource", resource).putExtra("name", name)
                        .putExtra("action", action).putExtra("label", label),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Returns only whether the launcher accepted the request; the widget is stored later in
        // PinReceiver.
        return manager.requestPinAppWidget(new ComponentName(context, Widgets.class),
                null, callback);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) update(context, id);
    }

    @Override public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor editor = context.getSharedPreferences("widgets",
                Context.MODE_PRIVATE).edit();
        // Removes the command of each deleted widget in a single edit.
        for (int id : ids) editor.remove("w" + id);
        editor.apply();
    }
}
