#!/bin/bash
# Stand-in for the platform's metadata database: installs PostgreSQL from Debian's packages when it
# is missing, starts it, creates the role and database named in stubs/settings.properties and loads
# sql/metadata.sql and sql/seed.sql into it. Each run loads both anew.
set -euo pipefail
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" settings.properties; }

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version *main" || pg_createcluster "$version" main
if ! pg_lsclusters -h | grep -q "^$version *main .*online"; then
  # a socket lock left by a server that was killed names a pid that may since belong to another process
  for lock in /var/run/postgresql/.s.PGSQL.*.lock; do
    [ -f "$lock" ] && ! ps -p "$(head -1 "$lock")" -o comm= | grep -q postgres && rm -f "$lock"
  done
  pg_ctlcluster "$version" main start
fi

runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v user="$(setting db.user)" -v password="$(setting db.password)" \
  -v db="$(setting db.name)" <<'SQL'
select format('create role %I login password %L', :'user', :'password')
where not exists (select from pg_roles where rolname = :'user') \gexec
select format('create database %I owner %I', :'db', :'user')
where not exists (select from pg_database where datname = :'db') \gexec
SQL
PGPASSWORD="$(setting db.password)" PGOPTIONS="-c client_min_messages=warning" psql -q -h localhost -U "$(setting db.user)" -d "$(setting db.name)" \
  -v ON_ERROR_STOP=1 -v datalake="$(setting data-lake-path)" -f sql/metadata.sql -f sql/seed.sql
echo "metadata database $(setting db.name) loaded"
