// Stand-in for the ESB vendor's SDK class of the same name: reads aiesb.properties from the classpath once.
package com.asiainfo.openplatform.utils;

import java.io.InputStream;
import java.util.Properties;

public class AIESBConfig {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = AIESBConfig.class.getClassLoader().getResourceAsStream("aiesb.properties")) {
            settings.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("aiesb.properties can't be read", e);
        }
    }

    public static String getValue(String key) {
        return settings.getProperty(key);
    }

    public static String getAppKey() {
        return getValue("app_key");
    }

    public static String getRsaPublicKey() {
        return getValue("rsa_public_key");
    }

    public static String getSignMethod() {
        return getValue("sign_method");
    }

    public static String getHttpConnectUrl() {
        return getValue("http_connect_url");
    }
}
