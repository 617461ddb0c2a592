/*
 * Sends widget metadata, widget configurations and application properties as JSON to a widget
 * service, reads JSON arrays back from it, and signs text with HMAC-SHA1. Callers build each
 * request with its URL and headers, and these methods only add the body, execute it on a fresh
 * client and release the connection. Lookups record their results on the Widget, and the add
 * methods read them later: isWidgetExists sets isUpdate and widgetId, which
 * isWidgetConfigurationExists, addWidget and addWidgetConfiguration branch on, so it must run
 * first. Widget calls throw Error on any status of 300 or above, while the property and cache
 * calls only log a warning.
 */
package com.lanvebex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Shared by both nested classes; every status code and the HMAC trace go through it, the trace
     * only at FINE level.
     */
    private static Logger LOG = Logger.getLogger("logger");
    /**
     * Names both the key spec and the Mac lookup, so changing it changes the whole signature
     * scheme.
     */
    private final static String HASH_ALGORITHM = "HmacSHA1";


    /**
     * Each method follows one pattern: get a new client, set a JSON entity if needed, execute,
     * release the connection, then judge the status code.
     */
    public static class ApiUtils {


        /**
         * Builds a client whose only registered scheme is https on port 443, using the default SSL
         * socket factory; if any step throws, it falls back to a plain default client instead of
         * failing.
         */
        public static HttpClient getHttpClient() {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                org.apache.http.conn.scheme.SchemeRegistry registry = new org.apache.http.conn.scheme.SchemeRegistry();
                registry.register(new org.apache.http.conn.scheme.Scheme("https", 443, sf));
                ClientConnectionManager ccm = new BasicClientConnectionManager(registry);
                return new DefaultHttpClient(ccm);
            } catch (Exception e) {
                return new DefaultHttpClient();
            }
        }

        /**
         * Runs the caller's GET, which must return a JSON array of widget objects, and marks the
         * widget as an update when one of them matches it.
         */
        public static boolean isWidgetExists(HttpGet get, Widget widget) throws IOException {
            HttpClient client = ApiUtils.getHttpClient();
            try {
                HttpResponse response = client.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                // Redirects count as failures too; Error is not an Exception, so callers catching
                // Exception will not stop it.
                if (statusCode >= 300) {
                    LOG.info("Status Code : " + statusCode);
                    throw new Error("Request failed");
                }
                // Each element must carry string fields group, component and id, otherwise
                // getString throws JSONException.
                JSONArray result = new JSONArray(IOUtils.toString(response.getEntity().getContent()));
                for (int i = 0; i < result.length(); i++) {
                    JSONObject object = result.getJSONObject(i);
                    String group = object.getString("group");
                    // A match needs the exact component and a group of ext or dynamic in any case;
                    // if several entries match, the last one's id is kept.
                    if (widget.getComponent().equals(object.getString("component"))
                            && (group.equalsIgnoreCase("ext") || group.equalsIgnoreCase("dynamic"))) {
                        widget.setUpdate(true);
                        widget.setWidgetId(object.getString("id"));
                    }
                }
            } finally {
                // In finally so the connection is freed even when the status check throws.
                get.releaseConnection();
            }
            return false;
        }

        /**
         * Looks for an existing configuration of the widget in the JSON array returned by the GET
         * and records its id and the confUpdate flag.
         */
        public static boolean isWidgetConfigurationExists(HttpGet get, Widget widget) throws IOException {
            HttpClient client = ApiUtils.getHttpClient();
            try {
                HttpResponse response = client.execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode >= 300) {
                    LOG.info("Status Code : " + statusCode);
                    throw new Error("Request failed, unable to know if the widget configuration exist");
                }
                JSONArray jsonArray = new JSONArray(IOUtils.toString(response.getEntity().getContent()));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject widgetConfiguration = jsonArray.getJSONObject(i);
                    // Known widgets are matched by their server id; new widgets have no id yet, so
                    // component and name together must both match. When several match, the last
                    // wins.
                    if (widget.isUpdate()) {
                        if (widget.getWidgetId().equals(widgetConfiguration.getString("widgetId"))) {
                            widget.setWidgetConfiguration(widgetConfiguration.getString("id"));
                            widget.setConfUpdate(true);
                        }
                    } else {
                        if (widget.getComponent().equals(widgetConfiguration.getString("component"))
                                && widget.getName().equals(widgetConfiguration.getString("name"))) {
                            widget.setWidgetConfiguration(widgetConfiguration.getString("id"));
                            widget.setConfUpdate(true);
                        }
                    }
                }
            } finally {
                get.releaseConnection();
            }
            return false;
        }

        /**
         * Sends the widget's metadata as one JSON object with the caller's POST or PUT and throws
         * Error unless the status is below 300.
         */
        public static void addWidget(HttpEntityEnclosingRequestBase postOrPut, Widget widget) throws InvalidParameterException, IOException {
            HttpClient client = ApiUtils.getHttpClient();
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("name", widget.getName());
            jsonObject.put("version", widget.getVersion());
            jsonObject.put("isolationLevel", widget.getIsolation());

            // The pattern matches a component made of exactly two ${...} placeholders, such as
            // "${a}${b}". The component is left out only when it has that form and the widget is
            // an update; a new widget always sends it.
            if (!Pattern.compile("\\$\\{.+?\\}\\$\\{.+?\\}").matcher(widget.getComponent()).matches() || !widget.isUpdate())
                jsonObject.put("component", widget.getComponent());
            jsonObject.put("description", widget.getDescription());
            jsonObject.put("group", widget.getGroup());
            jsonObject.put("inSandBox", widget.getSandbox());
            jsonObject.put("container", widget.getContainer());



            BasicHttpEntity httpEntity = new BasicHttpEntity();
            // getBytes uses the platform default charset, so non-ASCII names or descriptions
            // depend on the JVM's encoding.
            httpEntity.setContent(new ByteArrayInputStream(jsonObject.toString().getBytes()));

            postOrPut.setEntity(httpEntity);

            HttpResponse response = client.execute(postOrPut);
            int statusCode = response.getStatusLine().getStatusCode();
            // Released before the status check so the Error below leaves no connection held; the
            // response body is never read.
            postOrPut.releaseConnection();
            LOG.info("Status Code : " + statusCode);
            if (statusCode < 300) {
                LOG.info("Widget creation was successful");
            } else {
                throw new Error("Error during widget creation");
            }

        }

        /**
         * Creates or updates the widget's catalog entry, or sends nothing when the widget is not
         * shown in the catalog.
         */
        public static void addWidgetConfiguration(HttpEntityEnclosingRequestBase postOrPut, Widget widget) throws IOException {
            HttpClient client = ApiUtils.getHttpClient();
            JSONObject jsonObject = new JSONObject();
            // Unboxes the Boolean, so a widget built with a null displayInCatalog throws
            // NullPointerException here.
            if (!widget.displayInCatalog()) {
                if (!widget.getDefaultData().isEmpty())
                    LOG.warning("The 'displayInCatalog' value is set to false but your xml configuration contains a data node");
                return;
            }
            jsonObject.put("name", widget.getName());
            // The preview picture fills both icon and previewPicture.
            jsonObject.put("icon", widget.getPreviewPicture());
            jsonObject.put("previewPicture", widget.getPreviewPicture());
            jsonObject.put("defaultData", widget.getDefaultData());
            // An updated widget is referenced by its server id; a new one by its component string
            // instead.
            if (widget.isUpdate()) {
                jsonObject.put("widgetId", widget.getWidgetId());
            } else {
                jsonObject.put("widgetId", widget.getComponent());
            }
            // The category comes from the shared PropertyLoader, not from the widget.
            jsonObject.put("categoryId", PropertyLoader.getInstance().getProperty("widget.conf.category"));
            jsonObject.put("description", widget.getDescription());

            BasicHttpEntity httpEntity = new BasicHttpEntity();
            httpEntity.setContent(new ByteArrayInputStream(jsonObject.toString().getBytes()));

            postOrPut.setEntity(httpEntity);

            HttpResponse response = client.execute(postOrPut);
            int statusCode = response.getStatusLine().getStatusCode();
            postOrPut.releaseConnection();
            LOG.info("Status Code : " + statusCode);
            if (statusCode < 300) {
                LOG.info("Widget configuration was successful");
            } else {
                throw new Error("Error during widget configuration creation");
            }
        }

        /**
         * @param request    the request used to add the application properties
         * @param properties the application properties
         */
        public static void addAppProperties(HttpPost request, Map<String, String> properties) {
            // One POST per entry, reusing the same request with a new entity each time, so an
            // empty map sends nothing.
            for (Map.Entry e : properties.entrySet()) {
                HttpClient client = ApiUtils.getHttpClient();
                BasicHttpEntity httpEntity = new BasicHttpEntity();
                JSONObject json = new JSONObject().put("propertyKey", e.getKey())
                        .put("propertyValue", e.getValue());
                httpEntity.setContent(new ByteArrayInputStream(json.toString().getBytes()));
                request.setEntity(httpEntity);
                HttpResponse response;
                try {
                    response = client.execute(request);
                } catch (IOException e1) {
                    // A transport failure stops the loop, and the entries after it are never sent.
                    throw new Error("Error during widget creation");
                }
                int statusCode = response.getStatusLine().getStatusCode();
                // Releasing after each call lets the same request object run again on the next
                // entry.
                request.releaseConnection();
                // A rejected property is only logged, and the loop moves on to the next entry.
                if (statusCode >= 300) {
                    LOG.info("Status Code : " + statusCode);
                    LOG.warning("Unable to create application properties");
                }
            }
        }

        /**
         * This method will fetch all widget application properties
         * and then return them as a map allowing to retrieve the property
         * by its propertyKey
         *
         * @param getAppPropertiesRequest the http get application properties request
         * @return the dictionary containning the widget applications properties
         */
        public static Map<String, ApplicationProperty> getExistingAppProperties(HttpGet getAppPropertiesRequest) {
            // Runs the GET once and indexes the returned properties by key so that callers can
            // find a property's id and current value.
            HttpClient client = ApiUtils.getHttpClient();
            Map<String, ApplicationProperty> properties;
            try {
                HttpResponse response = client.execute(getAppPropertiesRequest);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode >= 300) {
                    LOG.info("Status Code : " + statusCode);
                    throw new Error("Unable to retrieve existing application properties");
                }
                JSONArray jsonArray = new JSONArray(IOUtils.toString(response.getEntity().getContent()));
                int length = jsonArray.length();
                // Sized to the array length; an empty array gives an empty map.
                properties = new HashMap<>(length);
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The id comes as a JSON number and is stored as text; a non-numeric id throws
                    // JSONException.
                    ApplicationProperty appProperty = new ApplicationProperty(String.valueOf(jsonObject.getInt("id")),
                            jsonObject.getString("propertyValue"));
                    // If two entries share a propertyKey, the later one replaces the earlier one.
                    properties.put(jsonObject.getString("propertyKey"), appProperty);
                }
            } catch (IOException e) {
                // Only IOException is wrapped here; the status Error and JSON errors pass through,
                // and finally releases the connection in every case.
                throw new Error("Error during creation of application properties");
            } finally {
                getAppPropertiesRequest.releaseConnection();
            }
            return properties;
        }

        /**
         * @param value   the new value
         * @param request the request object used to update the properties
         */
        public static void putAppProperties(String value, HttpPut request) {
            // The body carries only the value, so the request URL must already name the property
            // to update.
            JSONObject json = new JSONObject().put("propertyValue", value);
            // Create json containing the final propertiesValue
            HttpClient client = ApiUtils.getHttpClient();
            BasicHttpEntity httpEntity = new BasicHttpEntity();
            httpEntity.setContent(new ByteArrayInputStream(json.toString().getBytes()));
            request.setEntity(httpEntity);

            HttpResponse response;
            try {
                response = client.execute(request);
            } catch (IOException e1) {
                LOG.warning(e1.getMessage());
                throw new Error("Error during updating application property ");
            }
            int statusCode = response.getStatusLine().getStatusCode();
            request.releaseConnection();
            // A rejected update is logged but not thrown, unlike a transport failure.
            if (statusCode >= 300) {
                LOG.info("Status Code : " + statusCode);
                LOG.warning("Unable to update application property");
            }
        }

        /**
         * @param request the request object used to invalidate the ext widget cache
         */
        public static void invalidateExtWidgetCache(HttpDelete request) {
            // Sends the DELETE with no body; a transport failure throws Error and a status of 300
            // or more only warns.
            HttpClient client = ApiUtils.getHttpClient();
            HttpResponse response;
            try {
                response = client.execute(request);
            } catch (IOException e) {
                LOG.warning(e.getMessage());
                throw new Error("Error during invalidate ext widget cache");
            }
            int statusCode = response.getStatusLine().getStatusCode();
            request.releaseConnection();
            if (statusCode >= 300) {
                LOG.info("Status Code : " + statusCode);
                LOG.warning("Unable to invalidate ext widget cache");
            }
        }

    }

    /**
     * Turns a signature skeleton into a Base64 HMAC-SHA1 signature.
     */
    public static class SecurityUtils {

        /**
         * @param signatureSkeleton The signature skeleton to be signed
         * @param secretKey         The Base64 encoded secret key
         * @return The signature
         * @throws SignatureException HMAC build exception
         */
        public static String genSignature(GenSignature.SignatureSkeleton signatureSkeleton, String secretKey)
                throws SignatureException {
            // The key arrives Base64-encoded and is decoded to raw bytes; the signed text is the
            // skeleton's toString output.
            return hashMac(signatureSkeleton.toString(), Base64.decodeBase64(secretKey));
        }

        /**
         * @param text      The text to be hashed
         * @param secretKey the secret key
         * @return The Base64 result of the HMAC-SHA1 algorithm
         * @throws SignatureException HMAC build exception
         */
        private static String hashMac(String text, byte[] secretKey) throws SignatureException {

            try {
                Key sk = new SecretKeySpec(secretKey, HASH_ALGORITHM);
                Mac mac = Mac.getInstance(sk.getAlgorithm());
                mac.init(sk);
                // text.getBytes uses the default charset, so two JVMs with different encodings
                // sign the same non-ASCII text differently.
                byte[] hmac = mac.doFinal(text.getBytes());
                LOG.fine("hmac : " + new String(hmac));
                // HMAC-SHA1 gives 20 bytes, which Base64 turns into 28 characters: 7 groups of 4,
                // with one padding character.
                String base64String = Base64.encodeBase64String(hmac);
                LOG.fine("Base64(hmac) : " + base64String);
                return base64String;
            } catch (NoSuchAlgorithmException e1) {
                // Both checked crypto failures are rethrown as SignatureException, so callers
                // handle one exception type.
                throw new SignatureException("error building signature, no such algorithm in device "
                        + HASH_ALGORITHM);
            } catch (InvalidKeyException e) {
                throw new SignatureException("error building signature, invalid key " + HASH_ALGORITHM);
            }
        }
    }
}
