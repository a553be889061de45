package kd.bos.flydb.server.session2;

import kd.bos.flydb.manager.metadata.PrivilegeType;

/**
 * LoginPermissionVerificationImpl lets an empty privileges array pass whenever a grant row exists.
 */
public interface LoginPermissionVerification {

    /**
     * True when the user is granted the schema with every one of the privileges.
     */
    boolean check(long userId, PrivilegeType[] privileges, String database, String schema);
}
