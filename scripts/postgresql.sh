#!/bin/bash
# Installs PostgreSQL when it is missing, starts it on 127.0.0.1:5433 and creates the roles and
# databases that the sample configuration and the tests name. Running it again is harmless.
set -euo pipefail

PORT=5433
DATA=${ART_SERVERS_PGDATA:-/var/tmp/art-servers-postgresql}

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)

# initdb refuses root: as root, PostgreSQL runs as the postgres user.
run() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

mkdir -p "$DATA"
if [ "$(id -u)" = 0 ]; then chown postgres: "$DATA"; fi
chmod 700 "$DATA"
if [ ! -f "$DATA/PG_VERSION" ]; then
    run "$BIN/initdb" -D "$DATA" -U postgres -E UTF8 --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
if ! run "$BIN/pg_ctl" -D "$DATA" status >/dev/null 2>&1; then
    run "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w -o "-c listen_addresses=127.0.0.1 -p $PORT -k $DATA" start >/dev/null
fi

run "$BIN/psql" -h "$DATA" -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -q <<'SQL'
SELECT 'CREATE ROLE art LOGIN PASSWORD ''art''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'art') \gexec
SELECT 'CREATE ROLE art_admin LOGIN SUPERUSER PASSWORD ''art_admin''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'art_admin') \gexec
SELECT format('CREATE DATABASE %I OWNER art', name) FROM unnest(ARRAY['sample_timeless', 'sample_historical', 'test_timeless', 'test_historical', 'server_timeless', 'server_historical']) AS name
    WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = name) \gexec
SQL
echo "PostgreSQL is running on 127.0.0.1:$PORT"
