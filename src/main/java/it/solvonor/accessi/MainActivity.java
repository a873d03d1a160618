/*
 * Runs the app's single screen, built in code inside a ScrollView: a sign-in form when no session
 * token is stored, otherwise the portal's resources with one row of buttons for each action. Every
 * network call goes through call(), which runs Api.call on one background thread and hands the
 * JSON answer back on the UI thread, sending any exception to fail(). A command passes through
 * confirm, then send, then LocationGate.request, and is posted only once the gate hands back a
 * location. The arrival checkbox saves its choice in the "arrival" preferences and re-syncs
 * Arrivals with the portal's geo object. The activity also acts as LocationGate's Ui and shows the
 * gate's notices as dialogs.
 */
package it.solvonor.accessi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: sign-in, the list of commands from the portal, and sending one after
 * LocationGate has a fresh, precise fix. Also opened by a widget or by the arrival notification.
 */
public final class MainActivity extends Activity implements LocationGate.Ui {
    /** Request code for the arrival alert permissions; LocationGate has its own. */
    private static final int ARRIVAL_PERMISSIONS = 7302;

    // Le chiamate di rete avvengono fuori dal thread principale.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built first in onCreate, because onResume, onPause, onDestroy and onRequestPermissionsResult
     * all forward to it.
     */
    private LocationGate gate;
    private LinearLayout screen;
    private TextView status;
    /**
     * Name field of the sign-in form while the form is on screen, and null once show() has run;
     * fail() reads it to avoid rebuilding a form that is already showing and wiping what was
     * typed.
     */
    private EditText user;
    /**
     * The one gate dialog on screen, if any; notice() dismisses the old one before it shows a new
     * one.
     */
    private AlertDialog notice;
    /**
     * The "geo" object from the last resources answer; it stays null until show() has run, which
     * is why onRequestPermissionsResult checks it before syncing.
     */
    private JSONObject geo;

    /**
     * Runs on the UI thread and may throw, so that JSON errors in a handler reach fail() like
     * network errors.
     */
    private interface Answer { void accept(JSONObject answer) throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        gate = new LocationGate(this, this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        status = new TextView(this);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        root.addView(status);
        root.addView(screen);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        // An empty token means no session, so the first screen is the form; otherwise the command
        // list is loaded straight away.
        if (new Vault(this).get("session").isEmpty()) signIn();
        else load();
    }

    private void signIn() {
        screen.removeAllViews();
        user = field("Nome utente", InputType.TYPE_CLASS_TEXT);
        EditText password = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(screen, "Accedi", v -> {
            String name = user.getText().toString().trim();
            // The check runs before any call, so empty fields only set the status and never reach
            // the portal.
            if (name.isEmpty() || password.getText().length() == 0) {
                status.setText("Inserisci nome utente e password.");
                return;
            }
            status.setText("Accesso in corso…");
            // On success the token is stored before load(), because the resources call needs it; a
            // failed login reaches fail() while user is set, so the form stays on screen with the
            // error.
            call("/v1/login", new JSONObject(Map.of("username", name, "password", password.getText().toString())), answer -> {
                new Vault(this).put("session", answer.getString("token"));
                load();
            });
        });
    }

    private void load() {
        status.setText("Carico i comandi…");
        call("/v1/resources", null, this::show);
    }

    private void show(JSONObject answer) throws JSONException {
        // Clearing user marks the form as gone, so a later failure with no session makes fail()
        // rebuild it.
        user = null;
        screen.removeAllViews();
        status.setText("");
        geo = answer.getJSONObject("geo");
        // Syncing on every load keeps the arrival registration in line with the portal's current
        // geo settings.
        Arrivals.sync(this, geo);
        if (getIntent().getBooleanExtra("arrival", false)) text("Sei nella zona ACME: scegli il comando e confermalo.");
        CheckBox alerts = new CheckBox(this);
        alerts.setText("Avvisami quando arrivo nella zona ACME");
        alerts.setChecked(getSharedPreferences("arrival", MODE_PRIVATE).getBoolean("enabled", false));
        // The choice is saved before sync so that sync reads it. sync runs at once with whatever
        // is already granted, and onRequestPermissionsResult syncs again after the user answers.
        alerts.setOnCheckedChangeListener((box, on) -> {
            getSharedPreferences("arrival", MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
            if (on && !Arrivals.permissions(this)) askArrivalPermissions();
            Arrivals.sync(this, geo);
        });
        screen.addView(alerts);
        // Il comando di un widget viene proposto una sola volta.
        String wantedResource = getIntent().getStringExtra("widget_resource");
        String wantedAction = getIntent().getStringExtra("widget_action");
        getIntent().removeExtra("widget_resource");
        JSONArray resources = answer.getJSONArray("resources");
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            String id = resource.getString("id"), name = resource.getString("name");
            // Given to LocationGate.request as the accuracy a fix must reach before the command is
            // sent.
            double accuracy = resource.getDouble("max_accuracy_m");
            text(name);
            JSONArray actions = resource.getJSONArray("actions");
            for (int j = 0; j < actions.length(); j++) {
                String action = actions.getJSONObject(j).getString("id"), label = actions.getJSONObject(j).getString("label");
                LinearLayout row = new LinearLayout(this);
                button(row, label, v -> confirm(id, name, accuracy, action, label));
                button(row, "Widget", v -> {
                    if (!Widgets.pin(this, id, name, action, label)) status.setText("Questo launcher non permette di aggiungere widget.");
                });
                screen.addView(row);
                // The dialog opens while the list is being built: for example, resource
                // "magazzino" with action "sblocca" asks "Confermi «Sblocca» per Porta
                // magazzino?".
                if (id.equals(wantedResource) && action.equals(wantedAction)) confirm(id, name, accuracy, action, label);
            }
        }
    }

    private void confirm(String resource, String name, double accuracy, String action, String label) {
        new AlertDialog.Builder(this).setMessage("Confermi «" + label + "» per " + name + "?")
                .setPositiveButton("Conferma", (dialog, which) -> send(resource, accuracy, action))
                .setNegativeButton("Annulla", null).show();
    }

    private void send(String resource, double accuracy, String action) {
        gate.request(accuracy, new LocationGate.Result() {
            @Override public void ready(Location location) {
                status.setText("Invio del comando…");
                try {
                    // The fix's age comes from the elapsed-realtime clock, which is unaffected by
                    // changes to the wall clock; a fix taken 2 s earlier gives 2_000_000_000 ns.
                    JSONObject fix = ArrivalReceiver.fix(location, SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos());
                    call("/v1/command", new JSONObject().put("resource", resource).put("action", action).put("location", fix),
                            answer -> status.setText(answer.optString("detail")));
                } catch (JSONException e) {
                    fail(e);
                }
            }
            @Override public void cancelled() { status.setText("Comando annullato."); }
        });
    }

    /** Android 11 and later grant background location only after precise location, in a request of its own. */
    private void askArrivalPermissions() {
        // A two-step chain: the first call asks for fine, coarse and notification permissions;
        // once fine location is granted, the second call asks for background location and
        // notifications. onRequestPermissionsResult moves from the first step to the second.
        requestPermissions(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, ARRIVAL_PERMISSIONS);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // The gate claims its own request code; any other result belongs to the arrival chain.
        if (gate.permissionResult(code)) return;
        // The second step is asked for only after a first-step answer that granted fine location
        // while Arrivals still lacks permissions; a denial, or the second step's own answer, falls
        // through to a re-sync.
        if (Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && !Arrivals.permissions(this)) askArrivalPermissions();
        else if (geo != null) Arrivals.sync(this, geo);
    }

    private void call(String path, JSONObject body, Answer done) {
        // A single-thread executor runs calls one at a time in the order they were submitted;
        // exceptions thrown by the handler are also caught and sent to fail().
        worker.execute(() -> {
            try {
                JSONObject answer = Api.call(this, path, body);
                runOnUiThread(() -> {
                    try { done.accept(answer); } catch (Exception e) { fail(e); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> fail(e));
            }
        });
    }

    /** Shows the error; once the session is gone (401, or a failed sign-in) the sign-in form is there. */
    private void fail(Exception e) {
        // Exceptions with no message fall back to a generic text.
        status.setText(e.getMessage() == null ? "Servizio non disponibile" : e.getMessage());
        // Api.call clears the stored session on a 401, as MainActivityTest checks, so an empty
        // session here with no form on screen brings back sign-in.
        if (user == null && new Vault(this).get("session").isEmpty()) signIn();
    }

    @Override public void notice(String body, String action, Runnable retry, Runnable cancel) {
        clearNotice();
        // The dialog cannot be dismissed by Back or by touching outside it, so the user must pick
        // a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(body).setCancelable(false)
                .setPositiveButton(action, (dialog, which) -> retry.run());
        // When the gate's own action is already "Annulla", a second cancel button would repeat it,
        // so only the positive button is shown and it runs retry.
        if (!action.equals("Annulla")) builder.setNegativeButton("Annulla", (dialog, which) -> cancel.run());
        notice = builder.show();
    }

    @Override public void clearNotice() {
        if (notice != null) notice.dismiss();
        notice = null;
    }

    @Override protected void onResume() {
        super.onResume();
        gate.onResume();
    }

    @Override protected void onPause() {
        gate.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        gate.destroy();
        clearNotice();
        // shutdown accepts no new calls but lets any running or queued call finish.
        worker.shutdown();
        super.onDestroy();
    }

    private void text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        screen.addView(view);
    }

    private EditText field(String hint, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        screen.addView(view);
        return view;
    }

    /**
     * Adds to the given parent, either a row of action buttons or the screen itself.
     */
    private void button(ViewGroup parent, String label, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(click);
        parent.addView(view);
    }
}
