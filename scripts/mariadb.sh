#!/usr/bin/env bash
# Starts the program's MariaDB on this machine (127.0.0.1:3306) with the settings the code needs
# (lower_case_table_names=1, utf8mb4_general_ci, no ONLY_FULL_GROUP_BY), installing it from Debian's
# packages when it is missing, then loads the schema and seed rows of 001_resource and the program's
# user. Safe to run again: a running server is reused, existing rows are kept.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir=${DB_DIR:-/var/tmp/kvm-manager-db}
sock=$dir/mysqld.sock

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin --socket="$sock" ping >/dev/null 2>&1; then
    mkdir -p "$dir"
    if [ ! -d "$dir/data/mysql" ]; then
        mariadb-install-db --no-defaults --datadir="$dir/data" --user="$(whoami)" \
            --auth-root-authentication-method=socket >"$dir/install.log" 2>&1
    fi
    setsid mariadbd --no-defaults --datadir="$dir/data" --socket="$sock" --pid-file="$dir/mysqld.pid" \
        --bind-address=127.0.0.1 --port=3306 --user="$(whoami)" --log-error="$dir/error.log" \
        --lower-case-table-names=1 --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
        --sql-mode=NO_ENGINE_SUBSTITUTION </dev/null >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$sock" ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

sql() { mariadb --socket="$sock" -uroot "$@"; }
sql < "$root/001_resource/src/main/resources/db/schema.sql"
sql < "$root/001_resource/src/main/resources/db/seed.sql"
sql <<'SQL'
CREATE USER IF NOT EXISTS 'epcloud'@'127.0.0.1' IDENTIFIED BY 'CHANGE_ME';
CREATE USER IF NOT EXISTS 'epcloud'@'localhost' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL ON starvcenter_db.* TO 'epcloud'@'127.0.0.1', 'epcloud'@'localhost';
GRANT ALL ON mem_db.* TO 'epcloud'@'127.0.0.1', 'epcloud'@'localhost';
SQL
echo "MariaDB ready on 127.0.0.1:3306 (data in $dir)"
