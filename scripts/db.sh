#!/usr/bin/env bash
# Starts (or with "stop", stops) the project's MariaDB server: installed from Debian's packages when
# missing, its own data folder (.db/ or $LRP_DB_DIR), 127.0.0.1 only, the port of db.port in
# solution/settings.properties, table names case-insensitive. Creates the user of the settings.
set -euo pipefail
cd "$(dirname "$0")/.."
setting() { grep "^$1 *=" solution/settings.properties | head -1 | cut -d= -f2- | tr -d ' '; }
PORT=$(setting db.port)
DB_USER=$(setting dsn.user)
DB_PASSWORD=$(setting dsn.password)
DATA=${LRP_DB_DIR:-$PWD/.db}
SOCK=$DATA/mysqld.sock
PATH=$PATH:/usr/sbin

if [ "${1:-start}" = stop ]; then
  mariadb-admin --socket="$SOCK" -uroot shutdown 2>/dev/null || true
  exit 0
fi
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if [ ! -d "$DATA/mysql" ]; then
  mkdir -p "$DATA"
  mariadb-install-db --user="$(id -un)" --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null
fi
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  mariadbd --user="$(id -un)" --datadir="$DATA" --socket="$SOCK" --port="$PORT" --bind-address=127.0.0.1 \
    --lower-case-table-names=1 --pid-file="$DATA/mariadb.pid" --log-error="$DATA/error.log" \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci >>"$DATA/error.log" 2>&1 &
  for _ in $(seq 1 60); do
    mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb --socket="$SOCK" -uroot -e "create user if not exists '$DB_USER'@'127.0.0.1' identified by '$DB_PASSWORD';
  grant all on *.* to '$DB_USER'@'127.0.0.1'; flush privileges;"
echo "MariaDB is up on 127.0.0.1:$PORT (data in $DATA)"
