/*
 * Holds one widget's descriptive values, which XmlParser.parseDocument fills from the widget XML
 * and PropertyLoader, together with mutable lookup state that the ApiUtils calls fill in and read.
 * isWidgetExists sets the update flag and server id, isWidgetConfigurationExists sets the
 * configuration id and its flag, and addWidget and addWidgetConfiguration branch on those values.
 */
package com.lanvebex;

import java.util.HashMap;
import java.util.Map;

public class Widget {
    private final String name;
    private final String version;
    private final String description;
    private final String context;
    private final String group;
    private final String isolation;
    private String sandbox;
    private final String container;
    /**
     * Boxed; displayInCatalog() hands it to callers that unbox it, so it must not be null.
     */
    private final Boolean displayInCatalog;
    private final String access;
    /**
     * JSON object text, which parseDocument sets to "{}" when the data node is missing or invalid.
     */
    private final String defaultData;
    private final String previewPicture;
    /**
     * Either a plain url or a template built from application property keys, and changeable after
     * construction.
     */
    private String component;
    /**
     * Starts empty; the setter replaces the whole map rather than copying entries into it.
     */
    private Map<String, String> applicationProperties = new HashMap<>();
    /**
     * True once the server holds a widget with the same component in group ext or dynamic.
     */
    private boolean isUpdate;
    private boolean isConfUpdate;
    /**
     * The server's id for the matching widget, read in place of the component when updating.
     */
    private String widgetId;
    /**
     * The server's id for the matching configuration, if one was found.
     */
    private String widgetConfiguration;
    private boolean dynamicComponent;


    /**
     * The parameter order differs from the field order: component comes third and displayInCatalog
     * last.
     */
    public Widget(String name, String version, String component, String description, String context, String group,
                  String isolation, String sandbox, String container, String access, String defaultData, String previewPicture, Boolean displayInCatalog) {
        this.name = name;
        this.version = version;
        this.component = component;
        this.description = description;
        this.context = context;
        this.group = group;
        this.isolation = isolation;
        this.sandbox = sandbox;
        this.container = container;
        this.access = access;
        this.defaultData = defaultData;
        this.previewPicture = previewPicture;
        this.displayInCatalog = displayInCatalog;
    }

    public String getWidgetConfiguration() {
        return widgetConfiguration;
    }

    public void setWidgetConfiguration(String widgetConfiguration) {
        this.widgetConfiguration = widgetConfiguration;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }


    public boolean isUpdate() {
        return isUpdate;
    }

    /**
     * Takes a Boolean that is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setUpdate(Boolean update) {
        isUpdate = update;
    }

    public boolean isConfUpdate() {
        return isConfUpdate;
    }

    public void setConfUpdate(boolean confUpdate) {
        isConfUpdate = confUpdate;
    }

    public Boolean displayInCatalog() {
        return this.displayInCatalog;
    }


    public Map<String, String> getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(Map<String, String> applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public String getName() {
        return name;
    }


    public String getVersion() {
        return version;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getDescription() {
        return description;
    }

    public String getContext() {
        return context;
    }

    public String getGroup() {
        return group;
    }


    public String getIsolation() {
        return isolation;
    }

    public String getSandbox() {
        return sandbox;
    }

    public void setSandbox(String sandbox) {
        this.sandbox = sandbox;
    }

    public String getContainer() {
        return container;
    }

    public String getAccess() {
        return access;
    }

    public String getDefaultData() {
        return defaultData;
    }

    public String getPreviewPicture() {
        return previewPicture;
    }

    public void setDynamicComponent(boolean dynamicComponent) {
        this.dynamicComponent = dynamicComponent;
    }

    public boolean hasDynamicComponent() {
        return dynamicComponent;
    }


}
