package jp.co.ixvano.areainfomodule;

/**
 * Constants for the built-in module configuration.
 */
public class BuiltInModuleSetting {
    /**
     * Indicates if the provider for external reference will be used or not.
     */
    public static final boolean USE_EXTERNAL_REFERENCE_PROVIDER = false;
    /**
     * Indicates if the module throughput feature will be used or not.
     */
    public static final boolean USE_MODULE_THROUGHPUT = true;
    /**
     * Indicates if the network change feature will be used or not.
     */
    public static final boolean USE_NETWORK_CHANGE = true;
    /**
     * Indicates if the app throughput feature will be used or not.
     */
    public static final boolean USE_APP_THROUGHPUT = false;
    /**
     * Indicates if the UDP-RTT feature will be used or not.
     */
    public static final boolean USE_UDP_RTT = true;
    /**
     * Indicates if the periodic traffic feature will be used or not.
     */
    public static final boolean USE_PERIODIC_TRAFFIC = true;

    /**
     * Name of the JNI library used by the module.
     */
    public static final String JNI_LIB_NAME = "areainfomodule-jni";
    /**
     * Content provider authorities.
     */
    public static final String EXTERNAL_REFERENCE_AUTHORITY = "jp.dorrivex.externalreference";
    public static final String MODULE_INFO_AUTHORITY = "jp.dorrivex.moduleinfo";

    /**
     * Server base URLs.
     */
    public static final String API_SERVER_BASE_URL = "https://measure-api.example/AreaInfoWebApi";
    public static final String LOG_SERVER_BASE_URL = "https://log-server.example/AreaInfoWebApi/other";

    /**
     * Default values of network APIs
     */
    public static final boolean DEFAULT_MODULE_THROUGHPUT_ENABLED = false;
    public static final boolean DEFAULT_NETWORK_CHANGE_ENABLED = false;
    public static final boolean DEFAULT_APP_THROUGHPUT_ENABLED = false;
    public static final boolean DEFAULT_UDP_RTT_ENABLED = false;
    public static final boolean DEFAULT_PERIODIC_TRAFFIC_ENABLED = false;
}
