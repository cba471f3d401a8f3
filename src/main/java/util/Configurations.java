package util;

import com.typesafe.config.ConfigFactory;

/**
 * The application's settings: application.conf, with system properties (-D) over it.
 */
public final class Configurations {

    private Configurations() {
    }

    public static String getString(String key) {
        return ConfigFactory.load().getString(key);
    }
}
