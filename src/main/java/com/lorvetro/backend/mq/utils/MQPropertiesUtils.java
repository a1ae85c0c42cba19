/*
 * Supplies the broker URL, user and password, read lazily from lorvetro_mq.properties and replaced
 * by the ActiveMQ defaults when they are missing or blank. A getter whose field is still null runs
 * load(), which sets all three fields from the file. The blank check then gives that field a
 * default, so that getter does not load again. A file next to the jar or classes directory takes
 * precedence over one on the classpath.
 */
package com.lorvetro.backend.mq.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;

import org.apache.activemq.ActiveMQConnection;
import org.apache.commons.lang3.StringUtils;

public class MQPropertiesUtils {

    /**
     * Created eagerly, but nothing is read until the first getter call.
     */
    private static final MQPropertiesUtils instance = new MQPropertiesUtils();

    private String brokerUrl = null;
    private String user = null;
    private String password = null;

    private MQPropertiesUtils() {
    }

    public static MQPropertiesUtils instance() {
        return instance;
    }

    private void load() {
        Properties prop = new Properties();
        InputStream in = null;

        try {
            // For a jar location such as /opt/app/lib/mq.jar, decoding turns %20 back into spaces
            // and the cut at the last slash gives /opt/app/lib, then
            // /opt/app/lib/lorvetro_mq.properties. A classes directory ending in / just loses that
            // slash.
            String filePath = MQPropertiesUtils.class.getProtectionDomain().getCodeSource().getLocation().getFile();
            try {
                filePath = URLDecoder.decode(filePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            if (filePath.lastIndexOf('/') > 0) {
                filePath = filePath.substring(0, filePath.lastIndexOf('/'));
            }
            filePath = filePath + "/lorvetro_mq.properties";

            File file = new File(filePath);
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                in = MQPropertiesUtils.class.getClassLoader().getResourceAsStream("lorvetro_mq.properties");
            }
            // without a properties file the getters fall back to the ActiveMQ defaults
            if (null != in) {
                try {
                    prop.load(in);
                } finally {
                    in.close();
                }
            }

            // With no file or no such key the field stays null, so a later getter for a field
            // still null runs load() again.
            this.brokerUrl = prop.getProperty("mq.brokerURL");
            this.user = prop.getProperty("mq.user");
            this.password = prop.getProperty("mq.password");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getBrokerUrl() {
        if (null == this.brokerUrl) {
            load();
        }
        if (StringUtils.isBlank(this.brokerUrl)) {
            this.brokerUrl = ActiveMQConnection.DEFAULT_BROKER_URL;
        }
        return this.brokerUrl;
    }

    public String getUser() {
        if (null == this.user) {
            load();
        }
        if (StringUtils.isBlank(this.user)) {
            this.user = ActiveMQConnection.DEFAULT_USER;
        }
        return this.user;
    }

    public String getPassword() {
        if (null == this.password) {
            load();
        }
        if (StringUtils.isBlank(this.password)) {
            this.password = ActiveMQConnection.DEFAULT_PASSWORD;
        }
        return this.password;
    }

}
