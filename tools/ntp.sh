#!/usr/bin/env bash
# Serves network time on 127.0.0.1:123 with chrony (Debian's package), for the settings screen.
set -eu
dir=${TMPDIR:-/tmp}/authenticator-chrony
mkdir -p "$dir"
if [ -f "$dir/chronyd.pid" ] && kill -0 "$(cat "$dir/chronyd.pid")" 2>/dev/null; then exit 0; fi
cat > "$dir/chrony.conf" <<CONF
local stratum 8
allow 127.0.0.1
bindaddress 127.0.0.1
cmdport 0
pidfile $dir/chronyd.pid
driftfile $dir/drift
CONF
chronyd -x -f "$dir/chrony.conf"
