-- Timeless area: the current state of each device, one row per identifier. Run as super user;
-- the objects belong to the database's owner, the server's user.
DO $$ BEGIN EXECUTE format('SET ROLE %I', (SELECT pg_get_userbyid(datdba) FROM pg_database WHERE datname = current_database())); END $$;

CREATE TABLE IF NOT EXISTS devices (
    identifier text PRIMARY KEY,
    type text NOT NULL,
    timestamp bigint NOT NULL,
    value text NOT NULL
);
CREATE INDEX IF NOT EXISTS devices_type ON devices (type);
