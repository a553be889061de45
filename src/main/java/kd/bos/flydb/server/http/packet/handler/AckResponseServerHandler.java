/*
 * Handles the second handshake round of FlyDB web authorization. It decodes the client's
 * credentials with the shared salt, resolves the account and its request context, and checks the
 * credentials. On success it creates a web session and a FlyDB driver session and returns a login
 * packet carrying the connection id. Lookup misses, rejected credentials and exceptions come back
 * as error packets rather than thrown exceptions, and each path increments the incoming sequence
 * id once for its reply.
 */
package kd.bos.flydb.server.http.packet.handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.manager.SuperQueryService;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.facade.DriverServerAPI;
import kd.bos.flydb.server.http.auth.CheckAuth;
import kd.bos.flydb.server.http.auth.CheckAuthDecider;
import kd.bos.flydb.server.http.codec.decode.ReadableByteBuf;
import kd.bos.flydb.server.http.packet.ServerPacket;
import kd.bos.flydb.server.http.packet.client.HandShakeResponsePacket;
import kd.bos.flydb.server.http.packet.server.LoginResponsePacket;
import kd.bos.flydb.server.http.util.BindingRequestContextToThread;
import kd.bos.flydb.server.http.util.DatabaseLookupUtils;
import kd.bos.flydb.server.http.util.ErrorResponsePackets;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;

public class AckResponseServerHandler implements ServerHandler {
    private final ReadableByteBuf readableByteBuf;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Incremented once, by whichever branch builds the reply.
     */
    private int sequenceId;
    private byte[] salt;

    public AckResponseServerHandler(ReadableByteBuf readableByteBuf, int sequenceId, HttpServletRequest request, HttpServletResponse response
            , byte[] salt) {
        this.readableByteBuf = readableByteBuf;
        this.sequenceId = sequenceId;
        this.request = request;
        this.response = response;
        this.salt = salt;
    }

    @Override
    public ServerPacket handle() {
        try {
            HandShakeResponsePacket handShakeResponsePacket = HandShakeResponsePacket.decode(readableByteBuf, salt);
            String username = handShakeResponsePacket.getUsername();
            String auth = handShakeResponsePacket.getAuth();
            String accountNum = handShakeResponsePacket.getAccount();
            String database = handShakeResponsePacket.getDatabase();
            String schema = handShakeResponsePacket.getSchema();
            String host = NetAddressUtils.getRemoteHost(request);
            // 先验证账号是否合法
            Account account = DatabaseLookupUtils.findAccountId(accountNum);
            if (account == null) {
                return ErrorResponsePackets.newErrorPacket(++sequenceId, ErrorCode.ServerError_AccountNotExists, accountNum);
            }
            RequestContext rc = DatabaseLookupUtils.findRequestContextByAccountId(account.getAccountId());
            if (rc == null) {
                return ErrorResponsePackets.newErrorPacket(++sequenceId, ErrorCode.ServerError_AccountNotExists, accountNum);
            }
            RequestContext.set(rc);
            CheckAuth checkAuth = CheckAuthDecider.decide(account, username, auth);
            // A null id means the credentials were rejected; the request context stays bound to
            // the thread either way.
            Long userId = checkAuth.checkAuth();
            if (userId == null) {
                return ErrorResponsePackets.newErrorPacket(++sequenceId, ErrorCode.AuthenticationFailIncorrectUsernamePassword);
            }
            // A context without a user takes the authenticated id before rebinding, while an
            // existing user id is kept.
            if (rc.getUserId() == null) {
                rc.setUserId(String.valueOf(userId));
            }
            // 重新绑定关于认证校验后正确的请求上下文
            BindingRequestContextToThread.bindRequestContextWithTraceId(rc);
            // acquire userInfo
            Map<String, String> userMap = SuperQueryService.create().userInfoMap(account, username, "zh_CN");
            SessionInfo sessionInfo = buildSessionInfo(account, userMap);
            // The session is created from the account and user-info fields using this request and
            // response; its CSRF token, if any, is then returned in the kd-csrf-token header.
            String sessionId = SessionManager.newSession(request, response, sessionInfo.toMap(), true);
            addCsrf(sessionId);
            SessionContext sessionContext = new SessionContext(database, schema, account.getTenantId(), account.getAccountId(), userId);
            String connectionId = DriverServerAPI.get().openSession(sessionContext, host);
            return LoginResponsePacket
                    .builder()
                    .sequenceId(++sequenceId)
                    .statusFlags(2)
                    .connectionId(connectionId)
                    .accountId(account.getAccountId())
                    .build();
        } catch (Exception e) {
            // Failures in decoding, lookup, session creation or opening the driver session end
            // here, so the caller receives a packet instead of an exception.
            return ErrorResponsePackets.newErrorPacket(++sequenceId, e);
        }
    }

    private void addCsrf(String sessionId) {
        String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
        if (csrfTokenValue != null) {
            response.addHeader("kd-csrf-token", csrfTokenValue);
        }
    }

    /**
     * Copies tenant and account from the account, and org, user id, name and uid from the
     * user-info keys forgid, fid, ftruename and fuid; a missing key leaves that field null, and
     * the login time is server-local time to the second.
     */
    private SessionInfo buildSessionInfo(Account account, Map<String, String> userMap) {
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setTenantId(account.getTenantId());
        sessionInfo.setAccountId(account.getAccountId());
        sessionInfo.setOrgId(userMap.get("forgid"));
        sessionInfo.setUserId(userMap.get("fid"));
        sessionInfo.setUserName(userMap.get("ftruename"));
        String remoteHost = NetAddressUtils.getRemoteHost(request);
        sessionInfo.setLoginIP(remoteHost);
        sessionInfo.setUid(userMap.get("fuid"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sessionInfo.setLoginTime(df.format(new Date()));
        return sessionInfo;
    }
}
