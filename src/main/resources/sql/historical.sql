-- Historical area. Run as super user; the objects belong to the database's owner, the server's
-- user, who creates the monthly partitions of devices and actions when a row needs one.
DO $$ BEGIN EXECUTE format('SET ROLE %I', (SELECT pg_get_userbyid(datdba) FROM pg_database WHERE datname = current_database())); END $$;

CREATE TABLE IF NOT EXISTS devices (
    identifier text NOT NULL,
    type text NOT NULL,
    timestamp bigint NOT NULL,
    value text NOT NULL,
    PRIMARY KEY (identifier, timestamp)
) PARTITION BY RANGE (timestamp);

CREATE TABLE IF NOT EXISTS actions (
    timestamp bigint NOT NULL,
    type text NOT NULL,
    value text NOT NULL
) PARTITION BY RANGE (timestamp);

CREATE TABLE IF NOT EXISTS traces (
    timestamp bigint NOT NULL,
    type integer NOT NULL,
    username text,
    application text,
    service text,
    value text NOT NULL
);
CREATE INDEX IF NOT EXISTS traces_timestamp ON traces (timestamp);

CREATE TABLE IF NOT EXISTS eventstrolley (
    activation bigint NOT NULL,
    type integer NOT NULL,
    value text NOT NULL
);
CREATE INDEX IF NOT EXISTS eventstrolley_activation ON eventstrolley (activation);
