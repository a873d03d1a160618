/*
 * Holds a caller's Result until a fresh, precise location is available, or until the request is
 * cancelled. request() stores the callback and clamps the accuracy limit, then continueRequest()
 * asks LocationPermissionPolicy for the next step. That step either asks for permission, shows a
 * Ui notice with retry and cancel actions, opens a settings screen, or starts acquisition. The
 * host activity must forward permission results to permissionResult and lifecycle events to
 * onResume, onPause and destroy. A non-null pending marks a live request; the other flags track
 * which asynchronous step is outstanding.
 */
package it.solvonor.accessi;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * Handles location permission retries and a time-bounded request for a fresh, precise fix.
 */
public final class LocationGate implements LocationListener {
    /**
     * permissionResult ignores results carrying any other code.
     */
    public static final int REQUEST_CODE = 7301;
    /**
     * 30 seconds in nanoseconds, compared with a fix's elapsed-realtime age.
     */
    private static final long MAX_FIX_AGE_NANOS = 30_000_000_000L;
    private static final long FIX_TIMEOUT_MS = 20_000;

    private final Activity activity;
    private final Ui ui;
    private final LocationManager manager;
    private final SharedPreferences preferences;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stops updates and offers a retry; stopUpdates removes it, so at most one is queued.
     */
    private final Runnable timeout = () -> stopWithNotice(
            "Posizione non abbastanza precisa o non disponibile. Nessun comando inviato.");
    /**
     * Cleared before ready or cancelled is called, so later callbacks see no request and a new one
     * can start.
     */
    private Result pending;
    /**
     * Largest accepted accuracy radius, in metres.
     */
    private double maxAccuracy;
    /**
     * Blocks a second permission dialog until permissionResult or a failed launch resets it.
     */
    private boolean requestingPermission;
    /**
     * Set when a settings screen is launched, so onResume knows to offer resuming.
     */
    private boolean waitingSettings;
    /**
     * True only while location updates are registered.
     */
    private boolean locating;

    public LocationGate(Activity activity, Ui ui) {
        this.activity = activity;
        this.ui = ui;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The persisted asked_fine flag lets the policy tell "never asked" from "denied without
        // rationale".
        preferences = activity.getSharedPreferences("location_permissions", Context.MODE_PRIVATE);
    }

    private boolean fine() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * A runtime exception from the manager counts as disabled.
     */
    private boolean enabled() {
        try {
            return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (RuntimeException blocked) { return false; }
    }
    public void request(double accuracy, Result result) {
        // Only one request at a time; the new result is neither stored nor notified, and the
        // offered cancel ends the earlier request.
        if (pending != null) { ui.notice("Verifica della posizione già in corso.", "Annulla", this::cancel, this::cancel); return; }
        pending = result;
        // Clamped to 1..5000, e.g. 0 becomes 1, 10000 becomes 5000, 20 stays 20.
        maxAccuracy = Math.min(5000, Math.max(1, accuracy));
        continueRequest();
    }
    private void continueRequest() {
        // Reached again from retries and callbacks, so it does nothing once cancelled or the
        // activity is going away.
        if (pending == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Re-evaluated on every call, so permission or location changes made elsewhere are picked
        // up.
        switch (LocationPermissionPolicy.evaluate(fine(), preferences.getBoolean("asked_fine", false),
                activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION), enabled())) {
            case REQUEST -> askPermission();
            case EXPLAIN -> ui.notice("Per usare questo comando serve una posizione precisa. Il permesso viene controllato ogni volta.", "Consenti posizione", this::askPermission, this::cancel);
            case APP_SETTINGS -> ui.notice("La posizione precisa non è consentita. Android richiede di abilitarla nelle impostazioni dell’app; al ritorno potrai riprovare.", "Abilita posizione", this::openAppSettings, this::cancel);
            case LOCATION_SETTINGS -> ui.notice("La localizzazione del telefono è spenta. Nessun comando inviato.", "Attiva localizzazione", this::openLocationSettings, this::cancel);
            case READY -> acquire();
        }
    }
    private void askPermission() {
        if (pending == null || requestingPermission) return;
        // Saved before the dialog, so a later denial without rationale leads to APP_SETTINGS
        // instead of REQUEST.
        requestingPermission = true; preferences.edit().putBoolean("asked_fine", true).apply();
        // Coarse is requested alongside fine, but only fine permission lets the request proceed.
        try { activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE); }
        catch (RuntimeException blocked) { requestingPermission = false; stopWithNotice("Richiesta del permesso non disponibile. Puoi riprovare."); }
    }
    public boolean permissionResult(int code) {
        if (code != REQUEST_CODE) return false;
        requestingPermission = false;
        // If granted, the policy still checks location services; otherwise Retry reruns the
        // policy, which may now point to the rationale or app settings.
        if (fine()) continueRequest();
        else ui.notice("Posizione negata o soltanto approssimativa. Il comando resta bloccato.", "Riprova", this::continueRequest, this::cancel);
        return true;
    }
    private void openAppSettings() { openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); }
    private void openLocationSettings() { openSettings(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
    private void openSettings(Intent intent) {
        // The flag is set before launching and cleared if the launch fails.
        try { waitingSettings = true; activity.startActivity(intent); }
        catch (ActivityNotFoundException | SecurityException blocked) { waitingSettings = false; stopWithNotice("Questa schermata di impostazioni non è disponibile. Puoi riprovare."); }
    }
    public void onResume() {
        // Reacts only to the resume after a settings launch and offers a Resume action instead of
        // restarting on its own.
        if (!waitingSettings) return; waitingSettings = false;
        if (pending != null) ui.notice("Impostazioni ricontrollate. Riprendi la verifica della posizione.", "Riprendi", this::continueRequest, this::cancel);
    }
    private void acquire() {
        // Permission may have been revoked since the policy check, so the policy decides again.
        if (!fine()) { continueRequest(); return; }
        // Clears any earlier registration and timeout first.
        stopUpdates(); locating = true; ui.notice("Verifico una posizione aggiornata…", "Annulla", this::cancel, this::cancel);
        try {
            if (manager == null) throw new IllegalStateException();
            boolean started = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Listens on each enabled provider at a 1-second interval with no distance filter;
                // the first acceptable fix from either one wins.
                if (manager.isProviderEnabled(provider)) { manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper()); started = true; }
            }
            // With neither provider enabled, the policy then shows the location settings notice.
            if (!started) { locating = false; continueRequest(); return; }
            handler.postDelayed(timeout, FIX_TIMEOUT_MS);
        } catch (SecurityException changed) { stopWithNotice("Il permesso posizione è cambiato. Nessun comando inviato."); }
        catch (RuntimeException unavailable) { stopWithNotice("Servizio posizione non disponibile. Puoi riprovare."); }
    }
    @Override public void onLocationChanged(Location location) {
        // Rejected fixes return silently, and the listener waits for the next update.
        if (!locating || pending == null) return;
        if (!fine()) { stopWithNotice("Permesso posizione revocato. Nessun comando inviato."); return; }
        // Both times use the elapsed-realtime clock, so wall-clock changes don't matter; a fix
        // from 25 s ago passes, one from 45 s ago does not.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        if (age < 0 || age > MAX_FIX_AGE_NANOS || !location.hasAccuracy()
                || !Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0 || location.getAccuracy() > maxAccuracy) return;
        // Mock-provider fixes are ignored, so the request ends only on a real fix or a timeout.
        if (location.isFromMockProvider()) return;
        // Pending is cleared before ready so the callback can start a new request; the callback
        // receives a copy of the fix.
        Result next = pending; pending = null; stopUpdates(); ui.clearNotice(); next.ready(new Location(location));
    }
    /**
     * Stops only when both providers are off; losing one while the other stays on keeps listening.
     */
    @Override public void onProviderDisabled(String provider) { if (locating && !enabled()) stopWithNotice("Localizzazione spenta. Nessun comando inviato."); }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    private void stopUpdates() { locating = false; handler.removeCallbacks(timeout); try { if (manager != null) manager.removeUpdates(this); } catch (RuntimeException ignored) {} }
    /**
     * Pending is kept so Retry reruns the policy; after a cancel, no notice is shown.
     */
    private void stopWithNotice(String message) { stopUpdates(); if (pending != null) ui.notice(message, "Riprova", this::continueRequest, this::cancel); }
    /**
     * Pausing stops updates but keeps the request for a later Retry.
     */
    public void onPause() { if (locating) stopWithNotice("Verifica della posizione sospesa. Riprendi quando torni nell’app."); }
    /**
     * Drops the callback without calling cancelled.
     */
    public void destroy() { stopUpdates(); pending = null; }
    /**
     * The callback is taken and cleared first, so cancelled runs at most once per request.
     */
    public void cancel() { Result callback = pending; pending = null; stopUpdates(); ui.clearNotice(); if (callback != null) callback.cancelled(); }
    public interface Result { void ready(Location location); void cancelled(); }
    /**
     * Each notice's action button runs retry; cancel ends the request.
     */
    public interface Ui { void notice(String body, String action, Runnable retry, Runnable cancel); void clearNotice(); }
}
