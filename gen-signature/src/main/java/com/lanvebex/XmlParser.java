/*
 * Turns a widget XML file into a Widget: loadXmlFile parses the file, and parseDocument reads the
 * root's children, applies defaults and rejects a missing title, source or thumbnail. getDynamic
 * resolves source and thumbnail either to a plain url or to a template of property keys, writing
 * those keys and their values into one map shared by both calls and then attached to the widget.
 * PropertyLoader supplies the key formats and the widget-wide settings, while configProperties
 * only resolves hostname references.
 */
package com.lanvebex;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class XmlParser {


    public static Document loadXmlFile(String pathName) throws JDOMException, IOException {
        SAXBuilder sxb = new SAXBuilder();
        // Do not resolve external entities or external DTDs
        sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        sxb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Throws JDOMException for malformed XML and IOException when the file cannot be read.
        return sxb.build(new File(pathName));
    }


    public static Widget parseDocument(Document document, Properties configProperties) {
        // Filled by both getDynamic calls, so the source and thumbnail entries end up in one map.
        Map<String, String> appProperties = new HashMap<>();
        String defaultData;

        Element rootElement = document.getRootElement();

        Element title = rootElement.getChild("title");
        // An empty title element gives "" and passes this check; only a missing one is rejected.
        String name = title != null ? title.getValue() : null;
        if (name == null) {
            throw new InvalidParameterException("Title is not defined");
        }
        Element child = rootElement.getChild("isolation");
        // Defaults to "1" when the element is absent.
        String isolation = child != null ? child.getValue() : "1";
        Element dic = rootElement.getChild("displayInCatalog");
        // Boolean.valueOf is true only for "true" in any case, so "yes" gives false; a missing
        // element gives true.
        Boolean displayInCatalog = dic != null ? Boolean.valueOf(dic.getValue()) : true;
        String component = getDynamic(rootElement, configProperties, "source", appProperties);
        // Checked before the thumbnail is resolved, as a configurable thumbnail without an id reads
        // the source element.
        if (component == null) {
            throw new InvalidParameterException("Source url is not defined");
        }
        String previewPicture = getDynamic(rootElement, configProperties, "thumbnail", appProperties);
        if (previewPicture == null) {
            throw new InvalidParameterException("Thumbnail url is not defined");
        }
        // An element that is present but empty gives "" rather than the default.
        String version = getValue(rootElement, "version", "1.0.0");
        String description = getValue(rootElement, "description", "");
        Element data = rootElement.getChild("data");
        // Invalid JSON, an empty element or a JSON array all become "{}" without any error.
        if (data != null && data.getValue() != null) {
            try {
                defaultData = new JSONObject(data.getValue()).toString();
            } catch (JSONException e) {
                defaultData = "{}";
            }
        } else
            defaultData = "{}";


        // Context, group, sandbox, container and access are the same for every widget and come
        // from properties, not the XML.
        PropertyLoader p = PropertyLoader.getInstance();
        String context = p.getProperty("widget.context");
        String group = p.getProperty("widget.group");
        String sandbox = p.getProperty("widget.sandbox");
        String container = p.getProperty("widget.container");
        String access = p.getProperty("widget.access");

        Widget widget = new Widget(name, version, component, description, context, group, isolation, sandbox, container,
                access, defaultData, previewPicture, displayInCatalog);
        widget.setApplicationProperties(appProperties);
        return widget;
    }

    /**
     * Returns the plain url attribute, or for type "configurable" a template built from
     * PropertyLoader formats, recording the referenced values in appProperties. A child without a
     * type attribute gives its plain url attribute.
     */
    private static String getDynamic(Element rootElement, Properties configProperties, String child, Map<String, String> appProperties) {

        PropertyLoader p = PropertyLoader.getInstance();

        String result;
        Element source = rootElement.getChild(child);
        // The caller turns this null into its "not defined" exception.
        if (source == null)
            return null;
        // Compared exactly, so any other type value, or none, falls through to the plain url.
        if ("configurable".equals(source.getAttributeValue("type"))) {

            String hostname = source.getAttributeValue("hostname-ref");
            String hostnameValue = configProperties.getProperty(hostname);
            if (hostnameValue == null)
                throw new Error("unable to find this hostname-ref : " + hostname + " in the configuration file");
            // The format receives the hostname reference as its only argument; source and
            // thumbnail with the same reference write the same key.
            String hostnameKey = String.format(p.getProperty("appProperties.hostname"), hostname);
            appProperties.put(hostnameKey, hostnameValue);
            Attribute id = source.getAttribute("id");
            // A missing path attribute stores a null value under the key.
            String path = source.getAttributeValue("path");
            if (id == null) {
                // Without its own id, the key borrows the id of the source element, which
                // parseDocument has already checked.
                String idOfSource = rootElement.getChild("source").getAttributeValue("id");
                String thumbnailKey = String.format(p.getProperty("appProperties.thumbnail"), hostname, idOfSource);
                appProperties.put(thumbnailKey, path);
                // The wrapper format receives the hostname key and the entry key, and its result
                // stands in for the url.
                result = String.format(p.getProperty("appProperties.wrapper"), hostnameKey, thumbnailKey);
            } else {
                String widgetKey = String.format(p.getProperty("appProperties.widget"), hostname, id.getValue());
                appProperties.put(widgetKey, path);
                result = String.format(p.getProperty("appProperties.wrapper"), hostnameKey, widgetKey);
            }

        } else {
            // A missing url attribute gives null, which the caller rejects.
            result = source.getAttributeValue("url");

        }
        return result;
    }

    /**
     * Returns the child's text when the element exists, even if empty, and the default only when
     * it is absent.
     */
    private static String getValue(Element root, String name, String defaultValue) {
        Element child = root.getChild(name);
        if (child == null)
            return defaultValue;

        return child.getValue();
    }
}
