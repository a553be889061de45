/*
 * Guards FlyDB web endpoints. Requests whose URI contains /flyweb/ must carry a global session
 * cookie that maps to a stored session whose tenant matches the request's tenant code, or they get
 * a server-error response; other URIs pass straight through. The one exception is a cookieless
 * POST to /flyweb/authorize.do, which is decoded as a binary client packet and answered directly
 * by handlers that receive the shared salt. That salt is a 21-byte value shared across nodes
 * through a Redis key created once with setnx in init, and every request pushes the key's expiry
 * back to eight hours.
 */
package kd.bos.flydb.server.http.filter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.util.JedisClientResource;
import kd.bos.flydb.server.http.codec.decode.ReadableByteBuf;
import kd.bos.flydb.server.http.codec.decode.ReadableInputStream;
import kd.bos.flydb.server.http.codec.encode.Writer;
import kd.bos.flydb.server.http.codec.encode.impl.PacketWriter;
import kd.bos.flydb.server.http.packet.ServerPacket;
import kd.bos.flydb.server.http.packet.common.ClientCommand;
import kd.bos.flydb.server.http.packet.handler.AckResponseServerHandler;
import kd.bos.flydb.server.http.packet.handler.AckServerHandler;
import kd.bos.flydb.server.http.util.ErrorResponsePackets;
import kd.bos.flydb.server.http.util.FlyWebLogger;
import kd.bos.flydb.server.http.util.ResponseUtil;
import kd.bos.flydb.server.http.util.ThreadManageWrapper;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionKeys;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class AuthFilter implements Filter, FlyWebLogger {

    /**
     * Static, so every instance of the filter uses the same value; init replaces it with either
     * this node's random bytes or the bytes already stored under the cluster key, so all nodes
     * work with one salt.
     */
    private static byte[] salt = new byte[21];

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Random bytes are generated first so they can be offered in a single setnx; if another
        // node stored a salt earlier, these bytes are discarded.
        new SecureRandom().nextBytes(salt);
        try {
            try (JedisClientResource resource = JedisClientResource.create()) {
                byte[] clusterKeyBytes = ClusterAuthKey.clusterKeyBytes();
                // setnx returns 1 only when this call created the key; any other reply means a
                // salt already exists, so it is read back and adopted.
                if (resource.getClient().setnx(clusterKeyBytes, salt) != 1L) {
                    // 说明已经被设置过了
                    salt = resource.getClient().get(clusterKeyBytes);
                    // Only the adopting branch sets an expiry here; a key this node just created
                    // gets its eight-hour expiry from the refresh at the start of doFilter.
                    refreshSaltExpireTime();
                }
            }
        } catch (Exception exception) {
            // Any Redis failure while claiming or reading the salt is rethrown unchecked, which
            // fails filter initialization.
            throw new RuntimeException(exception);
        }
    }

    /**
     * Pushes the salt key's lifetime to eight hours (28800 seconds) from now; any exception is
     * swallowed, so a Redis failure here does not fail the request.
     */
    private void refreshSaltExpireTime() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            byte[] clusterKeyBytes = ClusterAuthKey.clusterKeyBytes();
            resource.getClient().expire(clusterKeyBytes, TimeUnit.HOURS.toSeconds(8));
        } catch (Exception ignore) {
            // ignore exception
        }
    }

    /**
     * Leaves the shared key to its 8-hour lifetime when this filter shuts down, since running nodes
     * still hash with it; a node starting afterwards adopts it.
     */
    @Override
    public void destroy() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            byte[] clusterKeyBytes = ClusterAuthKey.clusterKeyBytes();
            resource.getClient().expire(clusterKeyBytes, TimeUnit.HOURS.toSeconds(8));
        } catch (Exception exception) {
            // Unlike the per-request refresh, a Redis failure during shutdown is rethrown.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // Runs before the URI check, so every request, FlyDB or not, keeps the shared salt alive.
        refreshSaltExpireTime();
        final HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        String requestURI = httpServletRequest.getRequestURI();
        info(String.format("FlyDBWeb request url is '%s', traceId=%s", requestURI, TraceIdUtil.getCurrentTraceIdString()));
        // Non-FlyDB URIs go down the chain with no session check.
        if (!isFlyWebRequestUri(requestURI)) {
            //不属于flyweb请求
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            return;
        }
        //走认证
        String globalSessionId = getFromCookies(httpServletRequest);
        info(String.format("FlyDBWeb globalSessionId present=%s", globalSessionId != null));
        if (globalSessionId == null) {
            // Without a session cookie, authorize.do is the only FlyDB endpoint handled; every
            // other FlyDB URI falls to the error branch below.
            if (requestURI.endsWith("/flyweb/authorize.do")) {
                //如果是authorize请求，跳过session验证
                final String method = httpServletRequest.getMethod();
                if (!"POST".equalsIgnoreCase(method)) {
                    ResponseUtil.serverError(httpServletResponse
                            , "FlyDBWeb only allow to use 'POST' request."
                            , null
                            , 1
                            , ErrorCode.ServerError_UnexpectedException
                            , "Request type error");
                    return;
                }
                try (ServletInputStream inputStream = httpServletRequest.getInputStream()) {
                    ServletOutputStream outputStream = httpServletResponse.getOutputStream();
                    ReadableInputStream readableInputStream = new ReadableInputStream(inputStream);
                    // decode(true) reads one framed packet from the body; the first payload byte
                    // selects the client command.
                    ReadableByteBuf readableByteBuf = readableInputStream.decode(true);
                    byte commandCode = readableByteBuf.readByte();
                    // The lambda is the handshake body that wrap() runs; it reads the command code
                    // and buffer captured above.
                    ThreadManageWrapper threadManageWrapper = () -> {
                        info("FlyDBWeb authorize start.");
                        Optional<ClientCommand> clientCommandType = ClientCommand.findClientCommandType(commandCode);
                        int sequenceId = readableInputStream.getSequenceId();
                        if (!clientCommandType.isPresent()) {
                            throw new UnsupportedOperationException("Unknown client commandCode :" + commandCode);
                        }
                        ServerPacket serverPacket = null;
                        // COM_ACK needs only the salt and sequence id, while COM_ACK_RESPONSE also
                        // decodes the rest of the buffer with the same salt and can create
                        // sessions on this request and response.
                        if (clientCommandType.get() == ClientCommand.COM_ACK) {
                            serverPacket = new AckServerHandler(salt, sequenceId).handle();
                        } else if (clientCommandType.get() == ClientCommand.COM_ACK_RESPONSE) {
                            serverPacket =
                                    new AckResponseServerHandler(readableByteBuf, sequenceId, httpServletRequest, httpServletResponse, salt)
                                            .handle();
                        }
                        // Leftover body bytes, or a known command that matched neither branch,
                        // turn the reply into a decode-error packet wrapping whatever was
                        // produced; e.g. incoming sequence id 3 with trailing bytes yields an
                        // error packet with id 4.
                        if (inputStream.available() > 0 || serverPacket == null) {
                            //如果没有解码完，说明这个命令是有问题
                            sequenceId += 1;
                            serverPacket = ErrorResponsePackets.newErrorPacket(sequenceId
                                    , ErrorCode.ServerError_PacketDecodeError, serverPacket);
                        }
                        // The writer takes the packet's own sequence id, so error and success
                        // replies are framed the same way.
                        final Writer writer = new PacketWriter(outputStream, serverPacket.getSequenceId());
                        serverPacket.encode(writer);
                        writer.flush();
                        info("FlyDBWeb authorize end.");
                    };
                    // The input stream is closed by the try-with-resources only after wrap() returns;
                    // the output stream stays open, so the catch below can still write its reply.
                    threadManageWrapper.wrap();
                } catch (Exception e) {
                    // Exceptions from decoding, an unknown command code, or writing the reply all
                    // end here as a generic server error.
                    ResponseUtil.serverError(httpServletResponse
                            , "FlyDBWeb cause an exception when verifying auth, msg: " + e.getMessage()
                            , e
                            , 1
                            , ErrorCode.ServerError_UnexpectedException
                            , e.getMessage());
                }

            } else {
                // The error reports the expected tenant cookie name and only the names of the
                // cookies sent, never their values.
                List<String> cookieNameList = dumpCookieNameList(httpServletRequest);
                ResponseUtil.serverError(httpServletResponse
                        , "FlyDBWeb can not get global session id from cookies"
                                + ", target cookie name is: " + SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(httpServletRequest))
                                + " , cookies dump is : " + String.join(",", cookieNameList)
                        , null
                        , 1
                        , ErrorCode.ServerError_UnexpectedException
                        , "Can't get session id");
            }
            return;
        }
        // A cookie was found, so the request proceeds only if its session checks out.
        boolean valid = verifyCookieSession(httpServletRequest, globalSessionId);
        if (valid) {
            info("FlyDBWeb start doFilter to handle packet.");
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            info("FlyDBWeb end doFilter to handle packet.");
        } else {
            ResponseUtil.serverError(httpServletResponse
                    , "FlyDBWeb session valid error, globalSessionId is: " + globalSessionId
                    , null
                    , 1
                    , ErrorCode.ServerError_ConnectionInvalid);
        }
    }

    private boolean isFlyWebRequestUri(String requestURI) {
        // Matches any URI containing /flyweb/ anywhere, e.g. /app/flyweb/handlePacket.do or
        // /x/flyweb/other.
        return requestURI.endsWith("/flyweb/authorize.do") || requestURI.endsWith("/flyweb/handlePacket.do") || requestURI.indexOf("/flyweb/") != -1;
    }

    /**
     * A session passes only if it exists and has a tenantId attribute; when the request carries a
     * tenant code, that code must also equal the session's tenant, ignoring case, while a request
     * without one accepts any session tenant.
     */
    private boolean verifyCookieSession(HttpServletRequest httpServletRequest, String globalSessionId) {
        if (StringUtils.isEmpty(globalSessionId)) {
            return false;
        }
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
        if (sessionDAO == null) {
            return false;
        }
        String sessionTenantId = sessionDAO.getAttribute("tenantId");
        if (StringUtils.isEmpty(sessionTenantId)) {
            return false;
        }
        // 请求带有企业代码时，需与会话中的租户一致
        String reqTenantNo = RevProxyUtil.getTenantCode(httpServletRequest);
        if (!StringUtils.isEmpty(reqTenantNo)) {
            return reqTenantNo.equalsIgnoreCase(sessionTenantId);
        }

        return true;
    }

    /**
     * Tries the parameters kdcdc, then accountId, then its lower-case form accountid; the result
     * of the last lookup tried is returned, and it may be null or empty.
     */
    private String getAccountIdFromRequest(HttpServletRequest request) {
        String account = LoginUtils.getParamerter(request, "kdcdc");
        if (org.apache.commons.lang3.StringUtils.isEmpty(account)) {
            account = LoginUtils.getParamerter(request, "accountId");
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(account)) {
            account = LoginUtils.getParamerter(request, org.apache.commons.lang3.StringUtils.lowerCase("accountId"));
        }


        return account;
    }

    /**
     * Tries three cookie names in priority order: the tenant-and-account name (only when an
     * account id is non-null), then the tenant name, then the old global name; the first match
     * wins and null means none matched or no cookies were sent.
     */
    private String getFromCookies(HttpServletRequest request) {
        String accountId = getAccountIdFromRequest(request);
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        if (accountId != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request), accountId))) {
                    return cookie.getValue();
                }
            }
        }

        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request)))) {
                return cookie.getValue();
            }
        }

        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey())) {
                return cookie.getValue();
            }
        }

        return null;
    }

    /**
     * Collects cookie names for the error message, returning an empty list when the request has
     * none.
     */
    private List<String> dumpCookieNameList(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null || cookies.length == 0) {
            return Collections.emptyList();
        }
        List<String> cookieNameList = new ArrayList<>(cookies.length);
        for (Cookie cookie : cookies) {
            cookieNameList.add(cookie.getName());
        }
        return cookieNameList;
    }
}
