/*
 * Makes random ids from a UUID with its hyphens removed, giving 32 hexadecimal characters.
 */
package kd.bos.flydb.server.core;

import java.util.UUID;

public final class Ids {

    private Ids() {
    }

    public static String createId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
