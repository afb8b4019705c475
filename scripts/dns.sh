#!/usr/bin/env bash
# Starts a DNS server on this machine (Debian's dnsmasq on 127.0.0.1:53) that answers the update
# site's name with a loopback address, installing dnsmasq and nslookup (dnsutils) when missing.
# Asks no other server. Safe to run again.
set -euo pipefail
dir=${DNS_DIR:-/var/tmp/kvm-manager-dns}

if ! command -v dnsmasq >/dev/null || ! command -v nslookup >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq dnsmasq-base dnsutils >/dev/null
fi

mkdir -p "$dir"
if [ -f "$dir/dnsmasq.pid" ] && kill -0 "$(cat "$dir/dnsmasq.pid")" 2>/dev/null; then
    exit 0
fi
dnsmasq --conf-file=/dev/null --listen-address=127.0.0.1 --bind-interfaces --port=53 --no-resolv --no-hosts \
    --host-record=www.update-site.example,127.0.0.2 --pid-file="$dir/dnsmasq.pid" --user="$(whoami)"
echo "DNS ready on 127.0.0.1:53"
