/*
 * Command-line entry point that signs and sends HTTP requests to a remote API in one of two modes.
 * In the first, it syncs a widget, its configuration and its application properties, read from an
 * XML file. In the second, it invalidates the external widget cache. main checks the arguments
 * through CLI and builds the base URI. One SignatureSkeleton is then reused across every request,
 * with its method and path changed before each getSignature call. All requests share DATETIME, and
 * calls run in a fixed order: properties, then widget, then widget configuration.
 */
package com.lanvebex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHeader;
import org.jdom2.Document;
import org.jdom2.JDOMException;

public class GenSignature {
    private static final Logger LOG = Logger.getLogger("logger");
    /**
     * Formatted once when the class loads, so every request in one run carries the same date. The
     * same string is put both in the signed skeleton and in the date header, which keeps the two
     * equal.
     */
    private static final String DATETIME = new SimpleDateFormat(PropertyLoader.getInstance().getProperty("headers.date.format"), Locale.US).format(new Date());

    public static void main(String[] args) {

        CLI cli = CLI.getInstance(args);
        SignatureSkeleton signatureSkeleton;

        // isOk prints the help text itself when the arguments are rejected, so returning here is
        // enough.
        if(!cli.isOk()) {
            return;
        }

        PropertyLoader prop = PropertyLoader.getInstance();
        // The verbose option takes no value. Its presence alone lowers the threshold to ALL, so
        // fine-level messages such as property updates are printed.
        Level newLevel = cli.hasParam(prop.getProperty("args.verbose")) ? Level.ALL : Level.INFO;
        initLogger(newLevel);

        URI uri;
        String hostArg = prop.getProperty("args.url");

        try {
            // isOk has already required the url option, so getParam returns a value here.
            uri = new URI(cli.getParam(hostArg));
        } catch (URISyntaxException e) {
            LOG.warning("Malformed host: " + cli.getParam(hostArg));
            return;
        }

        // Cache invalidation is a separate mode that isOk forbids together with the xml option, so
        // once it has run nothing else is done.
        if (cli.hasParam(prop.getProperty("args.extWidgetCacheInvalidation"))) {
            invalidateExtWidgetCache(uri, prop);
            return;
        }

        Properties configProperties = new Properties();
        String configPath = prop.getProperty("args.config");

        // The config file is optional. If it cannot be read, a warning is logged and parsing
        // continues with whatever was loaded, possibly nothing.
        if (cli.hasParam(configPath)) {
            String configParam = cli.getParam(configPath);

            try (InputStream config = new FileInputStream(configParam)) {
                configProperties.load(config);
            } catch (IOException e) {
                LOG.warning("error during parsing the configuration file: " + e.getMessage());
            }
        }

        Widget widget;

        try {
            // The cache mode returned above, and isOk requires one of the two modes, so the xml
            // option is present at this point.
            String xml = cli.getParam(prop.getProperty("args.xml"));
            Document document = XmlParser.loadXmlFile(xml);

            widget = XmlParser.parseDocument(document, configProperties);
        } catch (JDOMException e) {
            LOG.warning("error during parsing the xml file : " + e.getMessage());
            return;
        } catch (IOException e) {
            LOG.warning("error during loading the xml file : " + e.getMessage());
            return;
        }

        signatureSkeleton = new SignatureSkeleton();
        // Content type and date stay the same for every request below, while method and path are
        // reset before each signature.
        signatureSkeleton.setMethod("POST");
        signatureSkeleton.setContentType(prop.getProperty("headers.type.value"));
        signatureSkeleton.setDate(DATETIME);

        URI getWidgetConfigurationApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.list.widgetConfiguration"));
        signatureSkeleton.setPath(getWidgetConfigurationApiUri.getPath());
        // Reuse signatureSkeleton, so change method
        signatureSkeleton.setMethod("GET");
        // This signature is taken now but used only after the widget request, because the
        // skeleton's path and method are overwritten several times in between.
        String getWidgetConfigurationSignature = getSignature(signatureSkeleton);

        URI getAppPropertiesApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.list.appProperties"));
        signatureSkeleton.setPath(getAppPropertiesApiUri.getPath());
        // Reuse signatureSkeleton, so change method
        signatureSkeleton.setMethod("GET");

        HttpGet getAppPropertiesRequest = new HttpGet(getAppPropertiesApiUri);
        getAppPropertiesRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

        // Existing properties are keyed by name. Keys present both on the server and in the XML go
        // into putKeys, while keys found only in the XML stay in widgetProperties.
        Map<String, ApplicationProperty> currentProperties = Utils.ApiUtils.getExistingAppProperties(getAppPropertiesRequest);
        Map<String, String> widgetProperties = widget.getApplicationProperties();
        Set<String> putKeys = new HashSet<>(widgetProperties.keySet());
        
        putKeys.retainAll(currentProperties.keySet());

        if (!putKeys.isEmpty()) {
            for (String key : putKeys) {
                // Removing each shared key leaves widgetProperties holding only new properties for
                // the POST below. Example: XML {a=1, b=2} and server {a=1} give putKeys {a}; a is
                // unchanged so no PUT is sent, and only b is posted.
                String value = widgetProperties.remove(key);
                ApplicationProperty appProperty = currentProperties.get(key);

                // A PUT is sent only when the stored value differs from the XML value, addressed
                // by the property's server id appended to the put path.
                if (!appProperty.getValue().equals(value)) {
                    URI putPropertiesApiUri = getNormalizeApiPath(
                            uri,
                            prop.getProperty("api.path.put.appProperties") + "/" + appProperty.getId()
                    );
                    signatureSkeleton.setPath(putPropertiesApiUri.getPath());
                    // Reuse signatureSkeleton, so change method
                    signatureSkeleton.setMethod("PUT");

                    HttpPut putAppPropertiesRequest = new HttpPut(putPropertiesApiUri);
                    putAppPropertiesRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

                    LOG.fine("Update application property [" + key + "] with this value : " + value);
                    Utils.ApiUtils.putAppProperties(value, putAppPropertiesRequest);
                }
            }
        }

        // All remaining new properties go to the server together in one POST.
        if (!widgetProperties.isEmpty()) {
            URI postAppPropertiesApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.post.appProperties"));
            signatureSkeleton.setPath(postAppPropertiesApiUri.getPath());
            // Reuse signatureSkeleton, so change method
            signatureSkeleton.setMethod("POST");

            HttpPost postAppPropertiesRequest = new HttpPost(postAppPropertiesApiUri);
            postAppPropertiesRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

            Utils.ApiUtils.addAppProperties(postAppPropertiesRequest, widgetProperties);
        }

        URI getWidgetApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.list.widget"));
        signatureSkeleton.setPath(getWidgetApiUri.getPath());
        // Reuse signatureSkeleton, so change method
        signatureSkeleton.setMethod("GET");
        String getWidgetSignature = getSignature(signatureSkeleton);

        HttpGet getWidgetRequest = new HttpGet(getWidgetApiUri);
        getWidgetRequest.setHeaders(getRequestHeaders(getWidgetSignature));

        try {
            // Both existence checks run before widget.isUpdate() and widget.isConfUpdate() are
            // read below.
            Utils.ApiUtils.isWidgetExists(getWidgetRequest, widget);

            HttpGet getWidgetConfigRequest = new HttpGet(getWidgetConfigurationApiUri);
            getWidgetConfigRequest.setHeaders(getRequestHeaders(getWidgetConfigurationSignature));

            Utils.ApiUtils.isWidgetConfigurationExists(getWidgetConfigRequest, widget);

            HttpEntityEnclosingRequestBase postOrPutWidgetRequest;

            if (widget.isUpdate()) {
                // Only on update, sandbox is set to the inverse of displayInCatalog, as the string
                // "true" or "false".
                widget.setSandbox(String.valueOf(!widget.displayInCatalog()));

                URI putWidgetApiUri = getNormalizeApiPath(
                        uri,
                        prop.getProperty("api.path.put.widget") + "/" + widget.getWidgetId()
                );

                signatureSkeleton.setPath(putWidgetApiUri.getPath());
                signatureSkeleton.setMethod("PUT");

                postOrPutWidgetRequest = new HttpPut(putWidgetApiUri);
            } else {
                URI postWidgetApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.post.widget"));
                signatureSkeleton.setPath(postWidgetApiUri.getPath());
                // Reuse signatureSkeleton, so change method
                signatureSkeleton.setMethod("POST");

                postOrPutWidgetRequest = new HttpPost(postWidgetApiUri);
            }

            // The signature is taken after the branch has set method and path, so it matches
            // whichever of PUT or POST was chosen.
            postOrPutWidgetRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

            Utils.ApiUtils.addWidget(postOrPutWidgetRequest, widget);


        } catch (IOException e) {
            // Returning here skips the configuration step, so a configuration is sent only after
            // the widget request completed without an IOException.
            LOG.severe("Error when adding widget: " + e.getMessage());
            return;
        }
        try {
            HttpEntityEnclosingRequestBase postOrPutWidgetConfigRequest;

            // An update addresses the configuration by widget.getWidgetConfiguration() appended to
            // the put path; otherwise a new one is posted to the fixed post path.
            if (widget.isConfUpdate()) {
                URI putWidgetConfigApiUri = getNormalizeApiPath(
                        uri,
                        prop.getProperty("api.path.put.widgetConfiguration") + "/" + widget.getWidgetConfiguration()
                );
                signatureSkeleton.setPath(putWidgetConfigApiUri.getPath());
                signatureSkeleton.setMethod("PUT");

                postOrPutWidgetConfigRequest = new HttpPut(putWidgetConfigApiUri);
            } else {
                URI postWidgetConfigurationApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.post.widgetConfiguration"));
                signatureSkeleton.setPath(postWidgetConfigurationApiUri.getPath());
                // Reuse signatureSkeleton, so change method
                signatureSkeleton.setMethod("POST");

                postOrPutWidgetConfigRequest = new HttpPost(postWidgetConfigurationApiUri);
            }

            postOrPutWidgetConfigRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

            Utils.ApiUtils.addWidgetConfiguration(postOrPutWidgetConfigRequest, widget);
        } catch (IOException e) {
            LOG.severe("Error when adding widget: " + e.getMessage());
        }
    }

    /**
     * Invalide cache for External widget
     *
     * @param uri endpoint
     * @param prop property loader
     */
    private static void invalidateExtWidgetCache(URI uri, PropertyLoader prop) {
        // The version property is created only when absent, and an existing one is left as it is.
        // The DELETE at the end is sent in both cases.
        URI getAppPropertiesApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.list.appProperties"));
        SignatureSkeleton signatureSkeleton = new SignatureSkeleton();
        signatureSkeleton.setPath(getAppPropertiesApiUri.getPath());
        signatureSkeleton.setMethod("GET");
        signatureSkeleton.setContentType(prop.getProperty("headers.type.value"));
        signatureSkeleton.setDate(DATETIME);

        HttpGet getAppPropertiesRequest = new HttpGet(getAppPropertiesApiUri);
        getAppPropertiesRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

        Map<String, ApplicationProperty> currentProperties = Utils.ApiUtils.getExistingAppProperties(getAppPropertiesRequest);

        if (!currentProperties.containsKey("uwp.cache.widget.external.version")) {
            // This timestamp is taken at call time with its own pattern, fourteen digits from year
            // down to second, and is independent of DATETIME.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            URI postAppPropertiesApiUri = getNormalizeApiPath(uri, prop.getProperty("api.path.post.appProperties"));
            signatureSkeleton.setPath(postAppPropertiesApiUri.getPath());
            signatureSkeleton.setMethod("POST");

            HttpPost postAppPropertiesRequest = new HttpPost(postAppPropertiesApiUri);
            postAppPropertiesRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

            // The anonymous HashMap subclass carries the single version entry to addAppProperties.
            Utils.ApiUtils.addAppProperties(postAppPropertiesRequest, new HashMap<String, String>(){{
                put("uwp.cache.widget.external.version", timestamp);
            }});
        }

        URI deleteExtWidgetCache = getNormalizeApiPath(uri, prop.getProperty("api.path.delete.invalidateExtWidgetCache"));

        signatureSkeleton.setPath(deleteExtWidgetCache.getPath());
        signatureSkeleton.setMethod("DELETE");
        HttpDelete deleteExtWidgetCacheRequest = new HttpDelete(deleteExtWidgetCache);
        deleteExtWidgetCacheRequest.setHeaders(getRequestHeaders(getSignature(signatureSkeleton)));

        Utils.ApiUtils.invalidateExtWidgetCache(deleteExtWidgetCacheRequest);
    }

    /**
     * Generate X-Signature
     *
     * @param signatureSkeleton signature data {@link SignatureSkeleton}
     * @return signature, or null if it could not be generated
     */
    private static String getSignature(SignatureSkeleton signatureSkeleton) {
        try {
            // The signature is built from the skeleton and the api.key property. On
            // SignatureException a warning is logged and null is returned to the caller.
            return Utils.SecurityUtils.genSignature(signatureSkeleton, PropertyLoader.getInstance().getProperty("api.key"));
        } catch (SignatureException e) {
            LOG.warning(e.getMessage());
            return null;
        }
    }

    /**
     * Get request headers
     *
     * @param signature header authorization
     * @return headers for request
     */
    private static Header[] getRequestHeaders(String signature) {
        PropertyLoader prop = PropertyLoader.getInstance();
        // Three headers are built: the shared date, the configured content type, and the
        // authorization value formed as the configured prefix followed by the signature.
        return new Header[] {
                new BasicHeader(prop.getProperty("headers.date"), DATETIME),
                new BasicHeader(prop.getProperty("headers.type"), prop.getProperty("headers.type.value")),
                new BasicHeader(prop.getProperty("headers.authorization"), prop.getProperty("headers.authorization.value") + signature)
        };
    }

    /**
     * Apply relative path on current host
     *
     * @param uri {@link URI}
     * @param property api path to add
     * @return normalized URI
     */
    private static URI getNormalizeApiPath(URI uri, String property) {
        final String apiPath = "/".equals(uri.getPath()) ? property : uri.getPath() + property;

        // resolve with a path starting with a slash replaces the base path, which is why the
        // prefix was joined above. normalize then removes "." and ".." segments.
        return uri.resolve(apiPath).normalize();
    }

    /**
     * Inject formatter on basic logger for standardize the console logger output
     * @param newLevel verbose level
     */
    private static void initLogger(Level newLevel) {
        // The level is set on both the logger and its handler, since a record must pass both
        // thresholds to be printed.
        LOG.setLevel(newLevel);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                // Each record becomes one line: the level, a space, then the raw message, with no
                // timestamp or source added.
                final StringBuilder b = new StringBuilder();
                b.append(record.getLevel());
                b.append(" ");
                b.append(record.getMessage());
                b.append(System.getProperty("line.separator"));

                return b.toString();
            }
        };

        StreamHandler streamHandler = new StreamHandler(System.out, formatter);
        streamHandler.setLevel(newLevel);
        LOG.addHandler(streamHandler);
        // Turning off parent handlers stops records from also reaching the root logger's handlers,
        // so each line appears only once.
        LOG.setUseParentHandlers(false);
    }

    /**
     * Util object for generate signature
     */
    public static class SignatureSkeleton {
        /**
         * Mutable holder for the four values handed to the signature generator. main and
         * invalidateExtWidgetCache each keep one instance and overwrite method and path between
         * requests.
         */
        private String method;
        private String contentType;
        private String date;
        private String path;

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            // Joins the fields with newlines in the order method, content type, date, path, for
            // example GET, the content type, the date and /api/x on four lines. A null field
            // appears as the text null.
            return method + "\n" + contentType + "\n" + date + "\n" + path;
        }
    }
}
