/*
 * Runs the HTTP side of the server end to end: one Jetty server is started for the whole class,
 * and each test posts binary packets to it and decodes the framed replies. send frames a payload
 * behind a 4-byte header and unframes the reply into an Exchange, whose readers consume the
 * payload in packet order. packet builds payloads, and login always calls salt first, because the
 * password is XORed with the salt that the ACK reply hands out. The static server and base are set
 * once in start and shared by every request.
 */
package kd.bos.flydb.server.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.util.JedisClientResource;
import kd.bos.flydb.server.core.CoreService;
import kd.bos.flydb.server.core.MasterQueryAPITest;
import kd.bos.flydb.server.http.filter.ClusterAuthKey;
import kd.bos.web.WebLauncher;

/**
 * The HTTP jobs against the started filter and action, with packets framed as a client frames
 * them. Commands: 0x01 COM_ACK, 0x02 COM_ACK_RESPONSE, 0x03 COM_QUERY.
 */
public class FlyWebTest {

    /**
     * Set in start and stopped in stop; base is the URL prefix that send puts in front of each
     * path.
     */
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        MasterQueryAPITest.loadExampleRows();
        // Port 0 lets the system pick a free port, so the next line reads the port the first
        // connector actually bound.
        server = WebLauncher.start(0);
        base = "http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * A request and its reply: the reply's sequence id, its payload, and the cookie it set.
     */
    private static final class Exchange {
        /**
         * sequenceId and payload are filled only when status is 200; cookie, csrf and status are
         * filled for any reply.
         */
        int sequenceId;
        ByteBuffer payload;
        String cookie;
        String csrf;
        int status;

        /**
         * Reads one byte and moves the position, so type() and the other readers must be called in
         * the order the fields lie in the packet.
         */
        byte type() {
            return payload.get();
        }

        /**
         * Reads a NUL-terminated UTF-8 string and leaves the position just past the terminator.
         * For example, with 'i','d',0 at start 5 the position ends at 8 and the length is 8 - 5 -
         * 1 = 2. Absolute array offsets work because the payload wraps its own array from offset
         * 0.
         */
        String string() {
            int start = payload.position();
            while (payload.get() != 0) {
                // up to the terminator
            }
            return new String(payload.array(), start, payload.position() - start - 1, StandardCharsets.UTF_8);
        }

        /**
         * The error packet's code and message.
         */
        ErrorCode errorCode() {
            // After the 0xFF type, one unchecked byte is skipped and a big-endian int code
            // follows; the message string comes next, which requestRefusals reads with string().
            assertEquals((byte) 0xFF, type());
            payload.get();
            int code = payload.getInt();
            // A code that matches no ErrorCode makes get() throw NoSuchElementException.
            return Arrays.stream(ErrorCode.values()).filter(e -> e.getCode() == code).findFirst().get();
        }
    }

    /**
     * A GET sends no body, so payload may be null there.
     */
    private static Exchange send(String method, String path, String cookie, int sequenceId, byte[] payload)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The header is the payload length as 3 little-endian bytes, then the sequence id.
                // For a 300-byte payload it is 0x2C, 0x01, 0x00, sequenceId.
                out.write(new byte[]{(byte) payload.length, (byte) (payload.length >>> 8), (byte) (payload.length >>> 16),
                        (byte) sequenceId});
                out.write(payload);
            }
        }
        Exchange exchange = new Exchange();
        exchange.status = connection.getResponseCode();
        exchange.cookie = connection.getHeaderField("Set-Cookie");
        exchange.csrf = connection.getHeaderField("kd-csrf-token");
        // HttpURLConnection throws on getInputStream for an error status, so such replies return
        // with only status and headers.
        if (exchange.status != 200) {
            return exchange;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        byte[] bytes = body.toByteArray();
        // The reply uses the same framing, and its 24-bit length must equal the body size minus
        // the 4 header bytes.
        assertEquals(bytes.length - 4, (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16);
        exchange.sequenceId = bytes[3] & 0xFF;
        // Copying without the header makes position 0 the first payload byte.
        exchange.payload = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 4, bytes.length));
        return exchange;
    }

    /**
     * Each String field is written as UTF-8 bytes plus a 0 terminator; each byte[] field is
     * written as a 4-byte big-endian length and then its bytes. Any other field type throws
     * ClassCastException. For example, packet(0x02, "u", new byte[]{7}) gives 02 75 00 00 00 00 01
     * 07.
     */
    private static byte[] packet(int command, Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(command);
        for (Object field : fields) {
            byte[] bytes = field instanceof byte[] ? (byte[]) field : ((String) field).getBytes(StandardCharsets.UTF_8);
            if (field instanceof byte[]) {
                out.write(ByteBuffer.allocate(4).putInt(bytes.length).array(), 0, 4);
            }
            out.write(bytes, 0, bytes.length);
            if (field instanceof String) {
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    private static byte[] salt() throws Exception {
        // The ACK is sent with sequence id 3, and the reply must carry the next id, 4.
        Exchange ack = send("POST", "/flyweb/authorize.do", null, 3, packet(0x01));
        assertEquals(4, ack.sequenceId);
        assertEquals(0x0A, ack.type());
        assertEquals(4, ack.payload.get());
        byte[] salt = new byte[ack.payload.getInt()];
        ack.payload.get(salt);
        return salt;
    }

    private static Exchange login(String query, String user, String password, String account, String schema)
            throws Exception {
        byte[] salt = salt();
        byte[] auth = password.getBytes(StandardCharsets.UTF_8);
        // The salt repeats cyclically over the password: a 6-byte password with a 21-byte salt
        // uses salt bytes 0 to 5.
        for (int i = 0; i < auth.length; i++) {
            auth[i] ^= salt[i % salt.length];
        }
        // query is appended as it is, so a caller can add a tenantCode parameter; the packet
        // carries sequence id 5 and its reply carries 6.
        return send("POST", "/flyweb/authorize.do" + query, null, 5,
                packet(0x02, user, auth, account, "flydb", schema));
    }

    @Test
    public void startStoresOrAdoptsClusterSalt() throws Exception {
        byte[] salt = salt();
        assertEquals(21, salt.length);
        byte[] stored = new byte[21];
        Arrays.fill(stored, (byte) 42);
        try (JedisClientResource resource = JedisClientResource.create()) {
            assertArrayEquals(salt, resource.getClient().get(ClusterAuthKey.clusterKeyBytes()));
            resource.getClient().set(ClusterAuthKey.clusterKeyBytes(), stored);
            WebLauncher.start(0).stop();
            assertArrayEquals(stored, salt());
            // a node that stops leaves the salt that the running ones hash with
            assertArrayEquals(stored, resource.getClient().get(ClusterAuthKey.clusterKeyBytes()));
        }
    }

    @Test
    public void loginThenQuery() throws Exception {
        Exchange login = login("", "alice", "secret", "demo", "demo");
        assertEquals(6, login.sequenceId);
        assertEquals(0x01, login.type());
        assertEquals(6, login.payload.get());
        // The 16 bytes after the type byte and the 6 are skipped unread; the connection id and
        // "1001" follow as strings.
        login.payload.position(login.payload.position() + 16);
        String connectionId = login.string();
        assertEquals("1001", login.string());
        assertFalse(CoreService.getSessionManager().getSession(connectionId).isClosed());
        assertNotNull(login.csrf);
        // Only the name=value part of Set-Cookie is kept; attributes such as the path after the
        // first ';' are dropped.
        String cookie = login.cookie.split(";")[0];

        Exchange query = send("POST", "/flyweb/handlePacket.do", cookie, 0,
                packet(0x03, connectionId, "SELECT id, name FROM city"));
        // The query goes out with sequence id 0 and comes back with 1.
        assertEquals(1, query.sequenceId);
        assertEquals(0x02, query.type());
        assertEquals(1, query.payload.get());
        assertFalse(query.string().isEmpty());
        assertEquals(3, query.payload.getLong());
        assertEquals(1000, query.payload.getInt());
        // Two columns, and their two names follow.
        assertEquals(2, query.payload.getInt());
        assertEquals("id", query.string());
        assertEquals("name", query.string());

        // Command 0x09 is not one the server decodes, even on a valid session.
        assertEquals(ErrorCode.ServerError_PacketDecodeError,
                send("POST", "/flyweb/handlePacket.do", cookie, 0, packet(0x09)).errorCode());
    }

    @Test
    public void loginRefusals() throws Exception {
        assertEquals(ErrorCode.ServerError_AccountNotExists, login("", "alice", "secret", "nope", "demo").errorCode());
        assertEquals(ErrorCode.AuthenticationFailIncorrectUsernamePassword,
                login("", "alice", "wrong", "demo", "demo").errorCode());
        Exchange noGrant = login("", "bob", "secret", "demo", "demo");
        // A user refused for its schema still gets a reply with sequence id 6, as a successful
        // login does.
        assertEquals(ErrorCode.SchemaNotExist, noGrant.errorCode());
        assertEquals(6, noGrant.sequenceId);
    }

    @Test
    public void requestRefusals() throws Exception {
        // The wrong method still gets status 200 with an error packet, since errorCode needs a
        // payload.
        Exchange get = send("GET", "/flyweb/authorize.do", null, 0, null);
        assertEquals(ErrorCode.ServerError_UnexpectedException, get.errorCode());
        assertEquals("Unexpected exception: Request type error", get.string());
        Exchange noCookie = send("POST", "/flyweb/handlePacket.do", null, 0, packet(0x03, "x", "SELECT 1"));
        assertEquals(ErrorCode.ServerError_UnexpectedException, noCookie.errorCode());
        assertEquals("Unexpected exception: Can't get session id", noCookie.string());
        // A cookie whose id names no session is refused as an invalid connection, not as a missing
        // session id.
        assertEquals(ErrorCode.ServerError_ConnectionInvalid,
                send("POST", "/flyweb/handlePacket.do", "flyweb_gsid=unknown", 0, packet(0x03, "x", "SELECT 1")).errorCode());

        // the session is of tenant1; a request naming another tenant is refused
        String cookie = login("?tenantCode=other", "alice", "secret", "demo", "demo").cookie.split(";")[0];
        assertEquals(ErrorCode.ServerError_ConnectionInvalid, send("POST", "/flyweb/handlePacket.do?tenantCode=other",
                cookie, 0, packet(0x03, "x", "SELECT 1")).errorCode());

        // A path outside the flyweb actions gets a plain 404 with no packet, so send returns
        // before reading a body.
        assertEquals(404, send("GET", "/elsewhere", null, 0, null).status);
    }
}
