/*
 * Lists the server-wide options with their system property keys and string defaults. Configuration
 * parses the strings on each read, so a numeric default must stay parseable by getInt.
 */
package kd.bos.flydb.common;

import kd.bos.flydb.common.config.Option;

/**
 * Server-wide options; the system property named by the key overrides the default. Times are in
 * seconds.
 */
public enum ServerOption implements Option {
    QueryTimeout("flydb.queryTimeout", "600"),
    FetchSize("flydb.fetchSize", "1000"),
    /**
     * CoreService also runs the session cleaner every tenth of this value; the default of 1800
     * gives 180 seconds.
     */
    SessionTimeout("flydb.sessionTimeout", "1800"),
    AlgoXRegion("flydb.algox.region", "default"),
    AuthPlugin("flydb.authPlugin", "password"),
    EnableReadonlyFirst("flydb.enableReadonlyFirst", "false"),
    AlgoXOutputMaxLifeTime("flydb.algox.outputMaxLifeTime", "3600"),
    /**
     * With a null default, an unset value reads as null from getString and as "" from getAsString,
     * and getInt fails to parse it.
     */
    ServiceKey("flydb.serviceKey", null),
    DiskCachePath("flydb.diskCachePath", null);

    private final String key;
    private final String defaultValue;

    ServerOption(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String defaultValue() {
        return defaultValue;
    }
}
