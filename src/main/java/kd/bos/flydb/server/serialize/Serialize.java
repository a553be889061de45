/*
 * Converts an object to bytes and back; SerializeManager implements it with Hessian 2.
 */
package kd.bos.flydb.server.serialize;

import java.io.IOException;

public interface Serialize {

    byte[] write(Object object) throws IOException;

    Object read(byte[] bytes) throws IOException;
}
