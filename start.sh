#!/usr/bin/env bash
# Starts the app under Robolectric against the API stand-in (stubs/api_server.py on 127.0.0.1:8765)
# and prints what the shelf shows.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/api_server.py 8765 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -B -q test -Pstart
