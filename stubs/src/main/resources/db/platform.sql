-- Stand-in for the host platform's tables: its users and its accounts.
CREATE TABLE IF NOT EXISTS bos_user (
    id BIGINT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    password VARCHAR(100),
    truename VARCHAR(100),
    orgid VARCHAR(50),
    uid VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS mc_account (
    accountid VARCHAR(50) PRIMARY KEY,
    number VARCHAR(50) NOT NULL,
    tenantid VARCHAR(50)
);
