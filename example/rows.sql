-- Rows for the stand-in database: an account, two users, their grants and two schemas to query.
-- MERGE keeps the script repeatable, since H2 runs an INIT script on every new connection.
MERGE INTO mc_account (accountid, number, tenantid) KEY (accountid) VALUES ('1001', 'demo', 'tenant1');
MERGE INTO bos_user (id, name, password, truename, orgid, uid) KEY (id) VALUES
    (7, 'alice', 'secret', 'Alice', '100', 'u7'),
    (8, 'bob', 'secret', 'Bob', '100', 'u8');
MERGE INTO flydb_schema_user (userid, dbname, schemaname, privileges) KEY (userid, dbname, schemaname) VALUES
    (7, 'flydb', 'demo', 'JDBC_CONNECT'),
    (7, 'flydb', 'archive', 'JDBC_CONNECT'),
    (8, 'flydb', 'demo', '');
CREATE SCHEMA IF NOT EXISTS demo;
CREATE TABLE IF NOT EXISTS demo.city (id INT PRIMARY KEY, name VARCHAR(50));
MERGE INTO demo.city KEY (id) VALUES (1, 'Shenzhen'), (2, 'Beijing'), (3, 'Chengdu');
CREATE SCHEMA IF NOT EXISTS archive;
CREATE TABLE IF NOT EXISTS archive.city (id INT PRIMARY KEY, name VARCHAR(50));
MERGE INTO archive.city KEY (id) VALUES (9, 'Xi''an');
