package com.lanvebex;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Single parsed command line shared by the whole run. Option names and help texts are read from
 * config.properties, so the accepted flags depend on those keys.
 */
public class CLI {
    private static CLI instance;
    private final Options options;
    private final CommandLine cl;
    private PropertyLoader properties;

    private CLI(String[] args) {
        Options options = new Options();
        properties = PropertyLoader.getInstance();

        options.addOption(properties.getProperty("args.url"),true, properties.getProperty("args.url.info"));
        options.addOption(properties.getProperty("args.xml"),true, properties.getProperty("args.xml.info"));
        options.addOption(properties.getProperty("args.config"),true, properties.getProperty("args.config.info"));
        options.addOption(properties.getProperty("args.verbose"),false, properties.getProperty("args.verbose.info"));
        options.addOption(properties.getProperty("args.extWidgetCacheInvalidation"),false, properties.getProperty("args.extWidgetCacheInvalidation.info"));
        this.options = options;
        CommandLine cl = null;
        try {
            // A parse error leaves cl null; isOk then reports false and prints help.
            cl = new BasicParser().parse(options, args);
        } catch (ParseException e) {
        }
        this.cl = cl;
    }

    /**
     * Display help
     */
    private void help() {
        HelpFormatter formatter = new HelpFormatter();
        String header = "Mutual exclusion: -refreshCache and -xml <arg>";

        formatter.printHelp(properties.getProperty("name"), header, options ,"test");
    }

    /**
     * Ensure command params
     *
     * @return true if args are valid
     */
    public boolean isOk() {
        // Valid only with url plus exactly one of xml or extWidgetCacheInvalidation. For example,
        // url with xml passes, but url alone fails, and so do all three together.
        boolean ok = cl != null && cl.hasOption(properties.getProperty("args.url")) && (cl.hasOption(properties.getProperty("args.xml")) || cl.hasOption(properties.getProperty("args.extWidgetCacheInvalidation")));
        ok = ok && ( !cl.hasOption(properties.getProperty("args.xml")) || !cl.hasOption(properties.getProperty("args.extWidgetCacheInvalidation")));

        if (!ok) {
            help();
        }

        return ok;
    }

    /**
     * Get instance of class CLI
     *
     * @param args command arguments
     * @return instance of class CLI
     */
    public static CLI getInstance(String[] args) {
        // args are used only on the first call; later calls return the same instance whatever they
        // pass.
        if (instance == null) {
            instance = new CLI(args);
        }

        return instance;
    }

    /**
     * Get command value
     *
     * @param name argument name
     * @return value of arg <i>name</i>
     */
    public String getParam(String name) {
        // Returns null when the option is absent.
        return cl.getOptionValue(name);
    }

    /**
     * Check whether a param is present.
     * @param name param name
     * @return true if param exists in command
     */
    public boolean hasParam(String name) {
        return cl.hasOption(name);
    }
}
