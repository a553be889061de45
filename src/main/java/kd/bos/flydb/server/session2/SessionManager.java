/*
 * Declares how sessions are opened for a client context, user key and client type, then looked up,
 * listed, expired and closed synchronously or asynchronously. It also exposes the entity storage
 * and event-handling service.
 */
package kd.bos.flydb.server.session2;

import java.util.List;

import kd.bos.flydb.server.ClientType;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.session2.storage.EntityStorage;

public interface SessionManager {

    Session openSession(SessionContext sessionContext, String userKey, ClientType clientType);

    void closeSession(String id);

    void expireSession(String id, long seconds);

    void asyncCloseSession(String id);

    List<Session> listSession();

    Session getSession(String id);

    EntityStorage getEntityStorage();

    void cleanTimeoutSession();

    SessionEventHandleService getEventHandleService();

}
