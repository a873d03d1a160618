/*
 * Handles two broadcasts. After a reboot it replays the last saved zone configuration through
 * Arrivals.sync. On a geofence dwell it takes a fresh location and sends it to the arrival
 * endpoint, and if the reply lists resources it posts a notification that opens MainActivity. The
 * dwell path holds the broadcast open with goAsync, and each way out of it calls finish.
 */
package it.solvonor.accessi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ArrivalReceiver extends BroadcastReceiver {
    /** The fix in the shape the portal takes; age is how many nanoseconds old it is. */
    static JSONObject fix(Location location, long age) throws JSONException {
        // Timestamp is in seconds, moved back by the fix's age: a clock of 1000.0 s and an age of
        // 2_500_000_000 ns give 997.5. Mock is always sent as false.
        return new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("timestamp", System.currentTimeMillis() / 1000.0 - age / 1_000_000_000.0)
                .put("mock", false);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Dopo il riavvio il geofence va registrato di nuovo con l'ultima configurazione salvata.
            try {
                // Clearing registered makes sync's same-configuration check fail, so the zone is
                // actually added again.
                context.getSharedPreferences("arrival", Context.MODE_PRIVATE).edit().remove("registered").apply();
                // With nothing saved, the default "{}" has no notify_arrival, so sync ends in
                // disable.
                Arrivals.sync(context, new JSONObject(context.getSharedPreferences("arrival", Context.MODE_PRIVATE).getString("geo", "{}")));
            } catch (Exception ignored) {
            }
            return;
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_DWELL) return;
        if (!Arrivals.permissions(context)) return;
        // Enabled is read when the event arrives, so turning it off stops notifications even while
        // a geofence is still registered.
        if (!context.getSharedPreferences("arrival", Context.MODE_PRIVATE).getBoolean("enabled", false)) return;
        PendingResult result = goAsync();
        CancellationTokenSource source = new CancellationTokenSource();
        // Cancelling the token ends the location task unsuccessfully, which the listener below
        // treats as having no fix.
        new Handler(Looper.getMainLooper()).postDelayed(source::cancel, 6000);
        try {
            // Posizione attuale, con rinuncia dopo 6 secondi.
            LocationServices.getFusedLocationProviderClient(context).getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, source.getToken()).addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    result.finish();
                    return;
                }
                // La chiamata di rete avviene fuori dal thread principale.
                ExecutorService worker = Executors.newSingleThreadExecutor();
                worker.execute(() -> {
                    try {
                        Location location = task.getResult();
                        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                        // Rejects fixes dated in the future, older than 30 s, without accuracy, or
                        // from a mock provider.
                        if (age < 0 || age > 30_000_000_000L || !location.hasAccuracy() || location.isFromMockProvider()) return;
                        // An empty resources array means no notification. A reply without that
                        // array throws, and the exception is swallowed below.
                        if (Api.call(context, "/v1/arrival", new JSONObject().put("location", fix(location, age))).getJSONArray("resources").length() == 0) return;
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(new NotificationChannel("arrival", "Arrivo nella zona ACME", NotificationManager.IMPORTANCE_DEFAULT));
                        // The same value 92 serves as request code and notification id, so each
                        // new arrival replaces the previous notification.
                        PendingIntent open = PendingIntent.getActivity(context, 92, new Intent(context, MainActivity.class).putExtra("arrival", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        manager.notify(92, new Notification.Builder(context, "arrival").setSmallIcon(R.drawable.ic_accessi).setContentTitle("Sei nella zona ACME").setContentText("Apri i comandi e conferma l’azione desiderata.").setContentIntent(open).setAutoCancel(true).build());
                    } catch (Exception ignored) {
                    } finally {
                        // La ricezione asincrona va chiusa in ogni caso.
                        result.finish();
                        worker.shutdown();
                    }
                });
            });
        } catch (RuntimeException e) {
            // Starting the location request can throw, and finish is still owed in that case.
            result.finish();
        }
    }
}
