package kd.bos.flydb.common;

public final class FlyDBConstants {

    private FlyDBConstants() {
    }

    /**
     * Servers of different regions share one Redis without sharing keys.
     */
    public static String getKeyWithRegion(String key) {
        // Example: key "salt" in region "default" gives "salt@default".
        return key + "@" + ServerConfig.getSysConfiguration().getString(ServerOption.AlgoXRegion);
    }
}
