package kd.bos.flydb.server.http.auth;

/**
 * Returns a boxed Long, so null can stand for refused credentials.
 */
public interface CheckAuth {

    /**
     * The id of the authenticated user, or null when the credentials are refused.
     */
    Long checkAuth();
}
