/*
 * Tests the deployer end to end. Each test starts the test widget service over HTTPS on a free
 * port and runs GenSignature.main in a child JVM with the given arguments. It then checks what the
 * service recorded: its widgets, widget configurations and application properties, its cache
 * invalidation count and its request log. startService sets the service and server fields that
 * deploy, url and stopService read, so each test calls it first. deploy also leaves the child's
 * exit code in exitCode.
 */
package com.lanvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import widgetservice.WidgetService;

/** Runs GenSignature.main in its own JVM against the widget service stand-in, as a user would. */
class GenSignatureTest {
    /**
     * One PKCS#12 file is both the server's key store and the child JVM's trust store, under the
     * same password, so the child accepts the localhost certificate.
     */
    private static final String KEYSTORE = new File("target/test-localhost.p12").getAbsolutePath();

    @TempDir
    Path dir;
    private WidgetService service;
    private HttpsServer server;
    private int exitCode;

    private void startService(String key) throws Exception {
        service = new WidgetService(key);
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = WidgetService.start(0, KEYSTORE, service);
    }

    @AfterEach
    void stopService() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String deploy(String... args) throws Exception {
        // The child uses the running JVM's java binary and class path, so GenSignature and its
        // libraries load as in this test. The trust store settings reach the child's default SSL
        // context.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djavax.net.ssl.trustStore=" + KEYSTORE,
                "-Djavax.net.ssl.trustStorePassword=" + WidgetService.PASSWORD, "com.lanvebex.GenSignature"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so log lines such as the verbose FINE
        // messages end up in the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading to the end of the stream returns only once the child closes its output, so the
        // pipe never fills. waitFor then bounds the wait at 60 seconds.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
        return output;
    }

    private String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    private String file(String name, String content) throws Exception {
        // writeString replaces a file of the same name, so a second plainWidget call leaves only
        // the latest description in widget.xml.
        return Files.writeString(dir.resolve(name), content).toString();
    }

    /** A plain url source may leave out its type. */
    private String plainWidget(String description) throws Exception {
        return file("widget.xml", "<widget><title>Sales</title><description>" + description + "</description>"
                + "<source url=\"https://localhost/sales/index.html\"/>"
                + "<thumbnail type=\"url\" url=\"https://localhost/sales/thumb.png\"/></widget>");
    }

    @Test
    void deploysNewWidgetWithItsConfiguration() throws Exception {
        startService(PropertyLoader.getInstance().getProperty("api.key"));
        deploy("-url", url(), "-xml", plainWidget("first"));

        assertEquals(1, service.widgets.size());
        JSONObject widget = service.widgets.get(0);
        assertEquals("https://localhost/sales/index.html", widget.getString("component"));
        assertEquals("first", widget.getString("description"));
        assertEquals(1, service.widgetConfigurations.size());
        assertEquals(widget.getString("id"), service.widgetConfigurations.get(0).getString("widgetId"));
    }

    @Test
    void redeployUpdatesWidgetAndConfiguration() throws Exception {
        startService(PropertyLoader.getInstance().getProperty("api.key"));
        deploy("-url", url(), "-xml", plainWidget("first"));
        // The second run updates rather than creates. Each request log entry reads method, path
        // and status, and both lists still hold one element.
        deploy("-url", url(), "-xml", plainWidget("second"));

        String widgetId = service.widgets.get(0).getString("id");
        String configurationId = service.widgetConfigurations.get(0).getString("id");
        assertTrue(service.requests.contains("PUT /api/widgets/" + widgetId + " 200"));
        assertTrue(service.requests.contains("PUT /api/widgetConfigurations/" + configurationId + " 200"));
        assertEquals(1, service.widgets.size());
        assertEquals("second", service.widgets.get(0).getString("description"));
        assertEquals(1, service.widgetConfigurations.size());
        assertEquals("second", service.widgetConfigurations.get(0).getString("description"));
    }

    @Test
    void configurableSourceUsesApplicationProperties() throws Exception {
        startService(PropertyLoader.getInstance().getProperty("api.key"));
        String xml = file("conf.xml", "<widget><title>Stock</title>"
                + "<source type=\"configurable\" hostname-ref=\"stock.host\" id=\"viewer\" path=\"/stock/index.html\"/>"
                + "<thumbnail type=\"configurable\" hostname-ref=\"stock.host\" path=\"/stock/thumb.png\"/></widget>");
        // With a configurable source the widget component becomes a pair of property placeholders
        // instead of a URL. The first run leaves three application properties.
        deploy("-url", url(), "-xml", xml, "-config", file("a.properties", "stock.host=https://one.local"));

        assertEquals(3, service.appProperties.size());
        assertEquals("${stock.host.hostname}${stock.host.viewer.widget}", service.widgets.get(0).getString("component"));

        // Only the host changes in this run. -verbose makes the deployer print FINE messages, so
        // the update of the existing hostname property shows in the output.
        String log = deploy("-url", url(), "-xml", xml, "-config", file("b.properties", "stock.host=https://two.local"), "-verbose");

        assertTrue(log.contains("FINE Update application property [stock.host.hostname] with this value : https://two.local"), log);

        JSONObject hostname = service.appProperties.stream()
                .filter(p -> p.getString("propertyKey").equals("stock.host.hostname")).findFirst().get();
        assertTrue(service.requests.contains("PUT /api/appProperties/" + hostname.getInt("id") + " 200"));
        assertEquals("https://two.local", hostname.getString("propertyValue"));
        assertEquals(3, service.appProperties.size());
        assertEquals(1, service.widgets.size());
    }

    @Test
    void refreshCacheCreatesVersionOnceAndInvalidates() throws Exception {
        startService(PropertyLoader.getInstance().getProperty("api.key"));
        // Each refresh invalidates the cache, but the version property is created only once; its
        // value is fourteen digits.
        deploy("-url", url(), "-refreshCache");
        deploy("-url", url(), "-refreshCache");

        assertEquals(2, service.cacheInvalidations);
        assertEquals(1, service.appProperties.size());
        assertEquals("uwp.cache.widget.external.version", service.appProperties.get(0).getString("propertyKey"));
        assertTrue(service.appProperties.get(0).getString("propertyValue").matches("\\d{14}"));
    }

    @Test
    void wrongArgumentsPrintHelpAndSendNothing() throws Exception {
        startService(PropertyLoader.getInstance().getProperty("api.key"));
        String xml = plainWidget("first");

        // Neither -url alone nor -xml with -refreshCache is an accepted set of options. Both print
        // the usage text, and the empty request log shows that nothing reached the service.
        assertTrue(deploy("-url", url()).contains("usage: GenSignature"));
        assertTrue(deploy("-url", url(), "-xml", xml, "-refreshCache").contains("usage: GenSignature"));
        assertEquals(List.of(), service.requests);
    }

    @Test
    void wrongKeyIsRefusedAndDeployerStops() throws Exception {
        // The service accepts only this key, which is expected to differ from the deployer's
        // api.key. The first request, reading the application properties, therefore gets 401, and
        // the deployer exits non-zero without sending anything else.
        startService("b3RoZXIta2V5");
        String output = deploy("-url", url(), "-xml", plainWidget("first"));

        assertNotEquals(0, exitCode);
        assertTrue(output.contains("Unable to retrieve existing application properties"));
        assertEquals(List.of("GET /api/appProperties 401"), service.requests);
    }
}
