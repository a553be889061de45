/*
 * Joins key parts with ':' and encodes the result as UTF-8; for example, parts "a" and "b" give
 * the bytes of "a:b".
 */
package kd.bos.flydb.common.util;

import java.nio.charset.StandardCharsets;

public final class RedisKeyFormat {

    private RedisKeyFormat() {
    }

    public static byte[] getKey(String... parts) {
        return String.join(":", parts).getBytes(StandardCharsets.UTF_8);
    }
}
