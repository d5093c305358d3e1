#!/bin/sh
# Stands in for the database of NodeJDBCQueryUsingConnection: Debian's PostgreSQL on 127.0.0.1:5432,
# role fire (password fire) owning database fire, i.e. jdbc:postgresql://127.0.0.1:5432/fire, driver org.postgresql.Driver.
# Usage (as root): stubs/start-postgres.sh   installs the package if missing, starts the cluster, creates role and db.
set -e
if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
V=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$V main" || pg_createcluster "$V" main
pg_ctlcluster "$V" main status >/dev/null 2>&1 || pg_ctlcluster "$V" main start
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='fire'\"" | grep -q 1 || su postgres -c "psql -c \"CREATE ROLE fire LOGIN PASSWORD 'fire'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='fire'\"" | grep -q 1 || su postgres -c "createdb -O fire fire"
