/*
 * Sends one request to the portal over HTTPS and returns the reply parsed as JSON, attaching the
 * stored session token and the app's version code. A body turns the request into a POST, and
 * without one the connection's default GET is used. Status 426 becomes UpdateRequired. Status 401
 * clears the session and turns off arrival geofencing. Any other status outside 2xx becomes an
 * exception carrying the server's text.
 */
package it.solvonor.accessi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class Api {
    public static final String BASE = "https://portal.example";

    /**
     * A distinct type, so callers can catch a forced update separately from other failures.
     */
    public static final class UpdateRequired extends Exception {
        public UpdateRequired() {
            super("Aggiornamento app obbligatorio");
        }
    }

    public static JSONObject call(Context context, String path, JSONObject body) throws Exception {
        // Solo percorsi delle API versionate, senza risalite di directory.
        if (!path.startsWith("/v1/") || path.contains("..")) throw new Exception("Percorso non valido");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
        try {
            // A 3xx reply is not followed to another location and ends in an exception further
            // down.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            String token = new Vault(context).get("session");
            // An empty token means no session, so the request goes out without Authorization.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AVPCVV-App-Version", Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream o = connection.getOutputStream()) { o.write(payload); }
            }
            int status = connection.getResponseCode();
            // Error replies arrive on the error stream, which may be null; a null source leaves
            // the body empty.
            InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // HTTP 426: il server richiede una versione più recente dell'app.
            if (status == 426) throw new UpdateRequired();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (source != null) try (InputStream input = source) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 1 MiB: with 1,046,000 bytes buffered, a full 4096-byte read
                    // would reach 1,050,096 and abort.
                    if (output.size() + read > 1_048_576) throw new Exception("Risposta troppo grande");
                    output.write(buffer, 0, read);
                }
            }
            // Sessione non più valida: si cancella e si disattivano gli avvisi di arrivo, prima
            // di leggere un corpo che può non essere JSON.
            if (status == 401) {
                new Vault(context).remove("session");
                Arrivals.disable(context);
            }
            // An empty or non-JSON body makes this constructor throw JSONException, which reaches
            // the caller instead of the status-based message.
            JSONObject result = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (status < 200 || status >= 300) {
                throw new Exception(result.optString("detail", "Servizio non disponibile"));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private Api() {}
}
