// Stand-in for the host platform's sign-in session info: the attributes a new session starts with.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionInfo {

    private final Map<String, String> attributes = new HashMap<>();

    public void setTenantId(String tenantId) {
        attributes.put("tenantId", tenantId);
    }

    public void setAccountId(String accountId) {
        attributes.put("accountId", accountId);
    }

    public void setOrgId(String orgId) {
        attributes.put("orgId", orgId);
    }

    public void setUserId(String userId) {
        attributes.put("userId", userId);
    }

    public void setUserName(String userName) {
        attributes.put("userName", userName);
    }

    public void setLoginIP(String loginIP) {
        attributes.put("loginIP", loginIP);
    }

    public void setUid(String uid) {
        attributes.put("uid", uid);
    }

    public void setLoginTime(String loginTime) {
        attributes.put("loginTime", loginTime);
    }

    public Map<String, String> toMap() {
        return new HashMap<>(attributes);
    }
}
