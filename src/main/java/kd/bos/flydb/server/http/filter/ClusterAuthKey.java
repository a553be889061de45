package kd.bos.flydb.server.http.filter;

import kd.bos.flydb.common.FlyDBConstants;
import kd.bos.flydb.common.util.RedisKeyFormat;

/**
 * The Redis key of the handshake salt that all servers of a region share.
 */
public final class ClusterAuthKey {

    private ClusterAuthKey() {
    }

    public static byte[] clusterKeyBytes() {
        // Example: in region "default" the last part of the key is "salt@default".
        return RedisKeyFormat.getKey(ClusterAuthKey.class.getName(), FlyDBConstants.getKeyWithRegion("salt"));
    }
}
