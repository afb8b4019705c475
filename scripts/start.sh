#!/usr/bin/env bash
# Starts the management server: the database, the DNS server and update site it asks, then the
# program (stopped with Ctrl-C).
# An optional argument names a settings file in place of stubs/src/main/resources/server.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/mariadb.sh
scripts/dns.sh
# the console proxy's token directory, as installing that proxy (another program) makes it
mkdir -p /var/opt/apache-tomcat-8.0.28/noVNC-1.0.0/utils/websockify-0.8.0/token
mvn -B -q -DskipTests install
# the update site's stand-in, at the address the DNS server gives for its name
java -cp stubs/target/classes com.updatesite.UpdateSite 127.0.0.2 18090 3.0.0 "3.0.0: 新版本说明" &
trap 'kill $!' EXIT
mvn -B -pl 002_service exec:java ${1:+-Dexec.args="$1"}
