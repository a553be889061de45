/*
 * Round-trips objects through Hessian 2 in memory. The constructor accepts only the type "hessian"
 * and keeps the initial buffer size used by each write.
 */
package kd.bos.flydb.server.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

/**
 * The serializer of the given type; "hessian" writes Hessian 2. bufferSize is the initial size of
 * the output buffer.
 */
public class SerializeManager implements Serialize {

    private final int bufferSize;

    public SerializeManager(String type, int bufferSize) {
        // Any other type, null included, makes construction fail with IllegalArgumentException.
        if (!"hessian".equals(type)) {
            throw new IllegalArgumentException("Unsupported serialize type: " + type);
        }
        this.bufferSize = bufferSize;
    }

    @Override
    public byte[] write(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(bufferSize);
        Hessian2Output output = new Hessian2Output(bytes);
        output.writeObject(object);
        // close flushes the output's buffered bytes into the array stream; calling toByteArray
        // before it could return an incomplete encoding.
        output.close();
        return bytes.toByteArray();
    }

    @Override
    public Object read(byte[] bytes) throws IOException {
        Hessian2Input input = new Hessian2Input(new ByteArrayInputStream(bytes));
        try {
            return input.readObject();
        } finally {
            input.close();
        }
    }
}
