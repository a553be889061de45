/*
 * Names the Redis hash fields under which a session's values are kept. An unset field reads as
 * null from getString and as "" from getAsString.
 */
package kd.bos.flydb.common;

import kd.bos.flydb.common.config.Option;

/**
 * Per-session values, written when a session opens; none has a default.
 */
public enum SessionContextOption implements Option {
    Database("database"),
    Schema("schema"),
    AccountId("accountId"),
    TenantId("tenantId"),
    UserId("userId"),
    Username("username"),
    LanguageEnv("languageEnv");

    private final String key;

    SessionContextOption(String key) {
        this.key = key;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String defaultValue() {
        return null;
    }
}
