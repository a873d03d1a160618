/*
 * Sostituto del portale dell'associazione (il server che comanda i cancelli), che qui non c'è:
 * HTTPS sulla porta 443 con il server della JDK, certificato per portal.example (portal.p12),
 * dati in portal.json. Risponde alle quattro chiamate dell'app calcolando le risposte dalla
 * richiesta e stampa ogni comando accettato. Da solo: mvn -q test-compile exec:java
 * -Dexec.mainClass=stubs.Portal -Dexec.classpathScope=test
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static JSONObject data;
    /** Il server in ascolto, a cui una prova può aggiungere una risposta sua. */
    public static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Portale in ascolto su https://portal.example (127.0.0.1:443)");
    }

    /** Avvia il portale una volta sola per JVM: se la porta è già presa, è già in ascolto. */
    public static synchronized void start() throws Exception {
        if (data != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/portal.p12")) { keys.load(in, "accessi".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "accessi".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", Portal::handle);
            server.start();
        } catch (BindException alreadyRunning) {
            // Un'altra copia del portale serve già questa JVM.
        }
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean signedIn = auth != null && auth.startsWith("Bearer ") && TOKENS.contains(auth.substring(7));
            String version = exchange.getRequestHeaders().getFirst("X-AVPCVV-App-Version");
            if (version == null || !version.matches("\\d{1,9}") || Integer.parseInt(version) < data.getInt("min_version")) {
                status = 426;
                answer = detail("Versione dell’app non più supportata");
            } else if (path.equals("/v1/login") && !body.isEmpty()) {
                JSONObject login = new JSONObject(body);
                String password = data.getJSONObject("users").optString(login.optString("username"), null);
                if (password != null && password.equals(login.optString("password"))) {
                    String token = UUID.randomUUID().toString();
                    TOKENS.add(token);
                    answer = new JSONObject().put("token", token);
                } else {
                    status = 403;
                    answer = detail("Nome utente o password errati");
                }
            } else if (!path.equals("/v1/resources") && !path.equals("/v1/command") && !path.equals("/v1/arrival")) {
                status = 404;
                answer = detail("Percorso sconosciuto");
            } else if (!signedIn) {
                status = 401;
                answer = detail("Sessione scaduta, accedi di nuovo");
            } else if (path.equals("/v1/resources")) {
                answer = new JSONObject().put("resources", data.getJSONArray("resources")).put("geo", data.getJSONObject("geo"));
            } else if (body.isEmpty()) {
                status = 405;
                answer = detail("Serve una richiesta POST");
            } else {
                JSONObject request = new JSONObject(body);
                JSONObject location = request.getJSONObject("location");
                boolean inZone = !location.optBoolean("mock", true) && distance(location) <= data.getJSONObject("geo").getDouble("diameter_m") / 2;
                if (path.equals("/v1/arrival")) {
                    answer = new JSONObject().put("resources", inZone ? data.getJSONArray("resources") : new JSONArray());
                } else {
                    JSONObject resource = find(data.getJSONArray("resources"), request.optString("resource"));
                    JSONObject action = resource == null ? null : find(resource.getJSONArray("actions"), request.optString("action"));
                    if (action == null) {
                        status = 404;
                        answer = detail("Comando sconosciuto");
                    } else if (!inZone) {
                        status = 403;
                        answer = detail("Posizione fuori dalla zona ACME");
                    } else if (location.getDouble("accuracy") > resource.getDouble("max_accuracy_m")) {
                        status = 403;
                        answer = detail("Posizione non abbastanza precisa per " + resource.getString("name"));
                    } else {
                        System.out.println("Portale: comando accettato, " + resource.getString("id") + " " + action.getString("id"));
                        answer = detail(action.getString("label") + ": " + resource.getString("name") + ", comando inviato");
                    }
                }
            }
        } catch (Exception malformed) {
            status = 400;
            answer = detail("Richiesta non valida");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception closed) {
            // Il client ha chiuso la connessione.
        }
    }

    private static JSONObject detail(String message) {
        try { return new JSONObject().put("detail", message); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
        return null;
    }

    /** Distanza in metri dal centro della zona (formula dell'emisenoverso). */
    private static double distance(JSONObject location) throws Exception {
        JSONObject geo = data.getJSONObject("geo");
        double lat1 = Math.toRadians(geo.getDouble("latitude")), lat2 = Math.toRadians(location.getDouble("latitude"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(location.getDouble("longitude") - geo.getDouble("longitude"));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    private Portal() {}
}
