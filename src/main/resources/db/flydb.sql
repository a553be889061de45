-- The schemas each user may open, with the privileges granted there, comma-separated.
CREATE TABLE IF NOT EXISTS flydb_schema_user (
    userid BIGINT NOT NULL,
    dbname VARCHAR(100) NOT NULL,
    schemaname VARCHAR(100) NOT NULL,
    privileges VARCHAR(500),
    PRIMARY KEY (userid, dbname, schemaname)
);
