// Small working replacement for the widget platform's HTTPS API, for local runs and tests: not the
// real platform. It checks each request's HMAC-SHA1 signature, keeps application properties,
// widgets and widget configurations in memory, records cache invalidations and prints one line per
// request. Start: WidgetService PORT KEYSTORE BASE64_KEY (the keystore, a self-signed certificate
// for localhost with the password changeit, is made by keytool when it does not exist).
package widgetservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetService implements HttpHandler {
    public static final String PASSWORD = "changeit";
    private static final Pattern API = Pattern.compile("/api/(appProperties|widgets|widgetConfigurations)(?:/([^/]+))?");
    private static final String CACHE = "/api/cache/external";

    public final List<JSONObject> appProperties = new ArrayList<>();
    public final List<JSONObject> widgets = new ArrayList<>();
    public final List<JSONObject> widgetConfigurations = new ArrayList<>();
    public final List<String> requests = new ArrayList<>();
    public int cacheInvalidations;
    private final byte[] key;
    private int nextId = 1;

    public WidgetService(String base64Key) {
        this.key = Base64.getDecoder().decode(base64Key);
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], new WidgetService(args[2]));
        System.out.println("widget service listening on https://localhost:" + args[0]);
    }

    public static HttpsServer start(int port, String keystore, WidgetService service) throws Exception {
        if (!new File(keystore).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "365",
                    "-storetype", "PKCS12", "-keystore", keystore, "-storepass", PASSWORD).inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", service);
        server.start();
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer = null;
        int status = 401;
        if (signed(exchange, method, path)) {
            answer = answer(method, path, body);
            status = answer == null ? 404 : 200;
        }
        String line = method + " " + path + " " + status;
        requests.add(line);
        System.out.println(line);
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The signature is HMAC-SHA1 over method, content type, date and path on four lines, after the scheme word. */
    private boolean signed(HttpExchange exchange, String method, String path) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            String text = method + "\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + exchange.getRequestHeaders().getFirst("Date") + "\n" + path;
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            // Only the text after the last space of Authorization is compared, so the scheme word
            // and anything before it go unchecked; a missing Content-Type or Date header is signed
            // as the text null.
            return authorization != null && expected.equals(authorization.substring(authorization.lastIndexOf(' ') + 1));
        } catch (Exception e) {
            return false;
        }
    }

    private Object answer(String method, String path, String body) {
        // Cache invalidation here only counts the call and answers an empty 200; nothing is
        // cached.
        if (CACHE.equals(path) && "DELETE".equals(method)) {
            cacheInvalidations++;
            return "";
        }
        Matcher api = API.matcher(path);
        if (!api.matches()) {
            return null;
        }
        List<JSONObject> items = "appProperties".equals(api.group(1)) ? appProperties
                : "widgets".equals(api.group(1)) ? widgets : widgetConfigurations;
        // This stub serves only listing, creation and update by id; any other method, a GET of one
        // item or an unknown id falls through to 404.
        if (api.group(2) == null && "GET".equals(method)) {
            return new JSONArray(items);
        }
        if (api.group(2) == null && "POST".equals(method)) {
            JSONObject item = new JSONObject(body);
            // One counter feeds all three collections, so ids never repeat across them;
            // application properties keep the id as a number, the others as a string.
            int id = nextId++;
            item.put("id", items == appProperties ? (Object) id : String.valueOf(id));
            if (items == widgetConfigurations) {
                // A new configuration names its widget by component: link it to that widget's id.
                item.put("component", item.getString("widgetId"));
                for (JSONObject widget : widgets) {
                    if (widget.getString("component").equals(item.getString("widgetId"))) {
                        item.put("widgetId", widget.getString("id"));
                    }
                }
            }
            items.add(item);
            return item;
        }
        if (api.group(2) != null && "PUT".equals(method)) {
            for (JSONObject item : items) {
                if (String.valueOf(item.get("id")).equals(api.group(2))) {
                    JSONObject changes = new JSONObject(body);
                    for (String field : changes.keySet()) {
                        if (!"id".equals(field)) {
                            item.put(field, changes.get(field));
                        }
                    }
                    return item;
                }
            }
        }
        return null;
    }
}
