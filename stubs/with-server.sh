#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/server) up on 127.0.0.1, then stops the server.
# Usage: bash stubs/with-server.sh mvn -B test
set -eu
cd "$(dirname "$0")/.."
mkdir -p target
bash stubs/make-cert.sh
java stubs/server/StandInServer.java > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 60); do
  curl -sf http://127.0.0.1:8088/health >/dev/null && break
  kill -0 $server 2>/dev/null || { cat target/server.log; exit 1; }
  sleep 0.5
done
"$@"
