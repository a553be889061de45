package kd.bos.flydb.server.http.util;

import kd.bos.context.RequestContext;

/**
 * Work done on a request thread; wrap() runs it and then clears the request context it bound, so
 * a pooled thread does not carry it into the next request.
 */
@FunctionalInterface
public interface ThreadManageWrapper {

    void run() throws Exception;

    default void wrap() throws Exception {
        try {
            run();
        } finally {
            // This runs even when run throws; the exception still propagates after the context is
            // cleared.
            RequestContext.set(null);
        }
    }
}
