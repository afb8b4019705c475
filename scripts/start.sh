#!/usr/bin/env bash
# Starts the management server: the database, then the program (stopped with Ctrl-C).
# An optional argument names a settings file in place of stubs/src/main/resources/server.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/mariadb.sh
mvn -B -q -DskipTests install
exec mvn -B -pl 001_resource exec:java ${1:+-Dexec.args="$1"}
