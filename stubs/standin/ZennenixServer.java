// Stand-in for the Zennenix server, used by the tests and the example: serves stubs/server-data.json over HTTPS on
// 127.0.0.1:8080, with the self-signed certificate in stubs/standin.p12 (sdk-api.example, sdk.example).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ZennenixServer {

    private static final Gson GSON = new Gson();
    private static final List<String[]> LOG = new ArrayList<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final Map<String, Set<String>> HIDDEN = new HashMap<>();
    private static JsonObject data;
    private static HttpsServer server;

    private ZennenixServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try (InputStreamReader in = new InputStreamReader(
                Files.newInputStream(Paths.get("stubs/server-data.json")), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(in, JsonObject.class);
            final HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            // The tests and the example trust this certificate: surefire's javax.net.ssl.trustStore names the same file.
            s.setHttpsConfigurator(new HttpsConfigurator(tls(Files.newInputStream(Paths.get("stubs/standin.p12")))));
            s.createContext("/", ZennenixServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                final Thread t = new Thread(r, "zennenix-standin");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts the server.
            final Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server-side TLS context for the key in a PKCS12 store whose password is changeit; closes the stream. */
    public static SSLContext tls(InputStream keyStore) throws IOException, GeneralSecurityException {
        final char[] password = "changeit".toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = keyStore) {
            keys.load(in, password);
        }
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    public static List<String[]> requests() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    public static void clear() {
        synchronized (LOG) {
            LOG.clear();
        }
    }

    public static List<String> bodies(String path) {
        final List<String> result = new ArrayList<>();
        for (String[] request : requests()) {
            if (request[0].equals(path)) {
                result.add(request[1]);
            }
        }
        return result;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = read(exchange.getRequestBody());
        synchronized (LOG) {
            LOG.add(new String[] {path, body});
        }
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + path + " " + body);
        try {
            if (path.startsWith("/web/images/")) {
                final File image = new File("stubs/images", path.substring("/web/images/".length()));
                if (path.matches("/web/images/[\\w-]+\\.png") && image.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            final String answer;
            switch (path) {
                case "/web/initClient.do":
                    answer = init(GSON.fromJson(body, JsonObject.class));
                    break;
                case "/web/eventClient.do":
                    answer = event(GSON.fromJson(body, JsonObject.class));
                    break;
                case "/web/hideTemplate.do":
                    answer = hide(GSON.fromJson(body, JsonObject.class));
                    break;
                case "/web/exitEventClient.do":
                case "/web/notifyClient.do":
                    answer = "{\"result\":\"true\"}";
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized String init(JsonObject request) {
        final String appKey = string(request, "appKey");
        final JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(appKey);
        final JsonObject answer = new JsonObject();
        if (app == null) {
            answer.addProperty("result", "false");
            return GSON.toJson(answer);
        }
        final String token = UUID.randomUUID().toString();
        TOKENS.put(token, appKey);
        answer.addProperty("result", "true");
        answer.addProperty("accessToken", token);
        for (Map.Entry<String, JsonElement> e : app.entrySet()) {
            answer.add(e.getKey(), e.getValue());
        }
        return GSON.toJson(answer);
    }

    private static synchronized String event(JsonObject request) {
        final String token = string(request, "accessToken");
        final JsonArray answer = new JsonArray();
        if (!TOKENS.containsKey(token) || !request.has("devices")) {
            return GSON.toJson(answer);
        }
        final Set<String> hidden = HIDDEN.containsKey(token) ? HIDDEN.get(token) : new HashSet<String>();
        final Set<String> guids = new LinkedHashSet<>();
        for (JsonElement device : request.getAsJsonArray("devices")) {
            final JsonArray assigned = data.getAsJsonObject("assignments")
                    .getAsJsonArray(string(device.getAsJsonObject(), "majorMinor"));
            if (assigned != null) {
                for (JsonElement guid : assigned) {
                    guids.add(guid.getAsString());
                }
            }
        }
        for (JsonElement template : data.getAsJsonArray("templates")) {
            final String guid = string(template.getAsJsonObject(), "imageGUID");
            if (guids.contains(guid) && !hidden.contains(guid)) {
                answer.add(template);
            }
        }
        return GSON.toJson(answer);
    }

    private static synchronized String hide(JsonObject request) {
        final String token = string(request, "accessToken");
        final String guid = string(request, "guid");
        final JsonObject answer = new JsonObject();
        if (!TOKENS.containsKey(token) || guid == null) {
            answer.addProperty("result", "false");
            return GSON.toJson(answer);
        }
        if (!HIDDEN.containsKey(token)) {
            HIDDEN.put(token, new HashSet<String>());
        }
        if ("show".equals(string(request, "actionValue"))) {
            HIDDEN.get(token).remove(guid);
        } else {
            HIDDEN.get(token).add(guid);
        }
        answer.addProperty("result", "true");
        return GSON.toJson(answer);
    }

    private static String string(JsonObject object, String name) {
        final JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
