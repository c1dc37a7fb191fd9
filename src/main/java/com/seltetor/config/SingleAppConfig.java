/*
 * A synchronized, lazily built singleton whose constructor reads the properties file from this
 * class's package once. The getters resolve each name through get on every call, so a system
 * property set after the instance exists still overrides the file on the next read.
 */
package com.seltetor.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The app's settings, from settings.properties; a system property "seltetor." + name comes first. */
public class SingleAppConfig {
    private static SingleAppConfig instance;
    private final Properties settings = new Properties();

    private SingleAppConfig() {
        try (InputStream in = SingleAppConfig.class.getResourceAsStream("settings.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("settings.properties can't be read", e);
        }
    }

    public static synchronized SingleAppConfig getInstance() {
        if (instance == null) {
            instance = new SingleAppConfig();
        }
        return instance;
    }

    private String get(String name) {
        return System.getProperty("seltetor." + name, settings.getProperty(name));
    }

    public boolean getHasGeofence() {
        // A missing value or anything other than "true" (case ignored) parses as false.
        return Boolean.parseBoolean(get("hasGeofence"));
    }

    public String getBackendUrl() {
        return get("backendUrl");
    }
}
