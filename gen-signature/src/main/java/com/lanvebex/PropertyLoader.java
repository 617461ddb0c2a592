/*
 * Loads the config.properties resource from the classpath into one shared Properties object and
 * answers lookups by key. getInstance creates and fills it on first call, and every later call
 * returns that same instance.
 */
package com.lanvebex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public class PropertyLoader {

    private static Logger LOG = Logger.getLogger("logger");
    private static PropertyLoader instance;
    private Properties p;

    private PropertyLoader() {
        p = new Properties();
    }

    private void loadFile() {
        try (InputStream config = getClass().getClassLoader().getResourceAsStream("config.properties")) {
            p.load(config);

        } catch (IOException e) {
            LOG.fine("Error during loading of config file : " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances or load the file
     * twice.
     */
    public static synchronized PropertyLoader getInstance() {
        if (instance == null) {
            instance = new PropertyLoader();
            instance.loadFile();
        }

        return instance;
    }

    /**
     * Returns null for any key absent from the loaded file.
     */
    public String getProperty(String name) {
        return p.getProperty(name);
    }
}
