/*
 * Sostituto di Google Play services, il servizio del dispositivo dietro l'API di posizione, che
 * sotto Robolectric manca: un'ombra di LocationServices (robolectric.properties) che dà un
 * GeofencingClient che tiene i geofence con il loro PendingIntent, e un
 * FusedLocationProviderClient che chiede la posizione attuale al LocationManager di Android.
 * Il dispositivo segnala una sosta con dwell().
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(LocationServices.class)
public class PlayServices {
    public record Fence(Geofence geofence, PendingIntent intent) {}

    /** I geofence registrati, per requestId. */
    public static final Map<String, Fence> FENCES = new ConcurrentHashMap<>();

    @Resetter public static void reset() { FENCES.clear(); }

    @Implementation protected static GeofencingClient getGeofencingClient(Context context) {
        return client(GeofencingClient.class, (proxy, method, args) -> {
            // Only adding and removing are handled, and other calls throw; fences are just stored,
            // so transitions come only from dwell, whereas Play services monitors them itself.
            if (method.getName().equals("addGeofences")) {
                for (Geofence geofence : ((GeofencingRequest) args[0]).getGeofences())
                    FENCES.put(geofence.getRequestId(), new Fence(geofence, (PendingIntent) args[1]));
            } else if (method.getName().equals("removeGeofences")) {
                if (args[0] instanceof PendingIntent) FENCES.values().removeIf(fence -> fence.intent().equals(args[0]));
                else FENCES.keySet().removeAll((List<?>) args[0]);
            } else throw new UnsupportedOperationException(method.getName());
            return Tasks.forResult(null);
        });
    }

    @Implementation protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(FusedLocationProviderClient.class, (proxy, method, args) -> {
            // Only getCurrentLocation with an int priority is handled, and other calls throw;
            // rather than fusing sources, high accuracy asks the GPS provider and any other
            // priority the network one.
            if (!method.getName().equals("getCurrentLocation") || !(args[0] instanceof Integer))
                throw new UnsupportedOperationException(method.getName());
            CancellationToken token = (CancellationToken) args[1];
            TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
            CancellationSignal signal = new CancellationSignal();
            token.onCanceledRequested(signal::cancel);
            String provider = args[0].equals(Priority.PRIORITY_HIGH_ACCURACY) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            context.getSystemService(LocationManager.class).getCurrentLocation(provider, signal, context.getMainExecutor(), result::trySetResult);
            return result.getTask();
        });
    }

    /** Una sosta: manda la transizione a ogni geofence il cui cerchio contiene la posizione del dispositivo. */
    public static void dwell(Context context) throws PendingIntent.CanceledException {
        Location here = context.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (here == null) return;
        for (Fence fence : FENCES.values()) {
            Geofence zone = fence.geofence();
            float[] distance = new float[1];
            Location.distanceBetween(zone.getLatitude(), zone.getLongitude(), here.getLatitude(), here.getLongitude(), distance);
            // A dwell is sent at once, ignoring the fence's loitering delay that Play services
            // waits out; enter and exit are never sent.
            if ((zone.getTransitionTypes() & Geofence.GEOFENCE_TRANSITION_DWELL) == 0 || distance[0] > zone.getRadius()) continue;
            Parcel parcel = Parcel.obtain();
            ((Parcelable) zone).writeToParcel(parcel, 0);
            ArrayList<byte[]> list = new ArrayList<>();
            list.add(parcel.marshall());
            parcel.recycle();
            fence.intent().send(context, 0, new Intent()
                    .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_DWELL)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", here));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T client(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
