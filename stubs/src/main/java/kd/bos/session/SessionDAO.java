// Stand-in for the host platform's sign-in session: its attributes.
package kd.bos.session;

import java.util.Map;

public class SessionDAO {

    private final Map<String, String> attributes;

    SessionDAO(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
