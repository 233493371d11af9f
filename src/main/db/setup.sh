#!/usr/bin/env bash
# Starts PostgreSQL (installing it if missing), creates the role and database wrkflw (password
# wrkflw) if absent and loads the schema. Run as root; safe to run again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v pg_lsclusters >/dev/null; then
    apt-get update && apt-get install -y postgresql
fi
read -r ver name port status _ < <(pg_lsclusters -h | head -n 1)
[ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
sql() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -tAc "$1"; }
[ -n "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'wrkflw'")" ] || sql "CREATE ROLE wrkflw LOGIN PASSWORD 'wrkflw'"
[ -n "$(sql "SELECT 1 FROM pg_database WHERE datname = 'wrkflw'")" ] || sql "CREATE DATABASE wrkflw OWNER wrkflw"
PGPASSWORD=wrkflw PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -p "$port" -U wrkflw -d wrkflw -v ON_ERROR_STOP=1 -f "$here/schema.sql"
