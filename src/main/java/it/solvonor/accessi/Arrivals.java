/*
 * Keeps one Play services geofence around the portal's zone in step with the saved configuration,
 * the enabled flag, the granted permissions and the session. State lives in the "arrival"
 * preferences: geo is the last configuration and registered is the configuration string last added
 * successfully. sync either registers the zone or falls back to disable. disable removes the
 * geofence and forgets registered, so the next sync adds it again.
 */
package it.solvonor.accessi;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

public final class Arrivals {
    private static PendingIntent intent(Context context) {
        // The same request code, action and target make this PendingIntent match across calls, so
        // removeGeofences finds the one given to addGeofences. It is mutable because the
        // geofencing service fills in the event extras.
        return PendingIntent.getBroadcast(context, 91, new Intent(context, ArrivalReceiver.class).setAction("it.solvonor.accessi.ARRIVAL"), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean permissions(Context context) {
        // Servono posizione precisa, posizione in background e, dove richiesto, il permesso per le notifiche.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT < 29 || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    public static void disable(Context context) {
        try {
            LocationServices.getGeofencingClient(context).removeGeofences(intent(context));
        } catch (RuntimeException ignored) {
        }
        context.getSharedPreferences("arrival", Context.MODE_PRIVATE).edit().remove("registered").apply();
    }

    public static void sync(Context context, JSONObject geo) {
        // Saved before any check, so a reboot can replay it even while arrivals are off.
        context.getSharedPreferences("arrival", Context.MODE_PRIVATE).edit().putString("geo", geo.toString()).apply();
        if (!geo.optBoolean("notify_arrival") || !context.getSharedPreferences("arrival", Context.MODE_PRIVATE).getBoolean("enabled", false) || !permissions(context) || new Vault(context).get("session").isEmpty()) {
            disable(context);
            return;
        }
        String configuration = geo.toString();
        // Già registrato con questa stessa configurazione.
        if (configuration.equals(context.getSharedPreferences("arrival", Context.MODE_PRIVATE).getString("registered", ""))) return;
        try {
            // Radius is half the diameter, so a diameter_m of 200 gives a 100 m circle. A dwell
            // fires after 60 s inside the zone.
            Geofence zone = new Geofence.Builder().setRequestId("avpcvv-arrival").setCircularRegion(geo.getDouble("latitude"), geo.getDouble("longitude"), (float) (geo.getDouble("diameter_m") / 2)).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(60_000).setExpirationDuration(Geofence.NEVER_EXPIRE).setNotificationResponsiveness(60_000).build();
            // A device already inside the zone when it is added still gets a dwell event.
            GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL).addGeofence(zone).build();
            // La configurazione registrata viene ricordata, così un suo cambiamento porta a una nuova registrazione.
            LocationServices.getGeofencingClient(context).addGeofences(request, intent(context)).addOnSuccessListener(ignored -> context.getSharedPreferences("arrival", Context.MODE_PRIVATE).edit().putString("registered", configuration).apply()).addOnFailureListener(ignored -> context.getSharedPreferences("arrival", Context.MODE_PRIVATE).edit().remove("registered").apply());
        } catch (Exception ignored) {
            // A missing latitude, longitude or diameter_m makes getDouble throw, which ends in
            // disable.
            disable(context);
        }
    }

    private Arrivals() {}
}
