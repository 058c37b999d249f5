#!/usr/bin/env bash
# Ends the stand-ins that stubs/start.sh started, by their PIDs.
cd "$(dirname "$0")/.."
[ -f target/standins.pids ] || exit 0
while read -r pid; do kill "$pid" 2>/dev/null; done < target/standins.pids
rm -f target/standins.pids
