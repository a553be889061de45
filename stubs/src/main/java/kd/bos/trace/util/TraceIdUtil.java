// Stand-in for the host platform's tracing: one trace id per thread.
package kd.bos.trace.util;

import java.util.UUID;

public final class TraceIdUtil {

    private static final ThreadLocal<String> TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

    private TraceIdUtil() {
    }

    public static String getCurrentTraceIdString() {
        return TRACE_ID.get();
    }
}
