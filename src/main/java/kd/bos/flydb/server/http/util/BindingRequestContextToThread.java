package kd.bos.flydb.server.http.util;

import kd.bos.context.RequestContext;
import kd.bos.trace.util.TraceIdUtil;

public final class BindingRequestContextToThread {

    private BindingRequestContextToThread() {
    }

    /**
     * Binds the context to this thread, carrying this thread's trace id.
     */
    public static void bindRequestContextWithTraceId(RequestContext rc) {
        // The trace id is set before binding, so the bound context already carries it.
        rc.setTraceId(TraceIdUtil.getCurrentTraceIdString());
        RequestContext.set(rc);
    }
}
