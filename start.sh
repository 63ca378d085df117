#!/usr/bin/env bash
# Starts the app in Robolectric (the host here) with the stand-in key and prints what the screen shows.
#   ./start.sh [nfc|usb|none] [otpauth://... ...]
set -eu
cd "$(dirname "$0")"
bash tools/ntp.sh
how=${1:-nfc}
[ $# -gt 0 ] && shift
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dkey="$how" -Daccounts="$*" 2>&1 \
  | grep -E '^(Title|Tip|Row|Saved):|ERROR|Exception' || true
