#!/usr/bin/env bash
# Builds and runs all tests: starts the stand-ins, runs Maven's tests, ends the stand-ins.
cd "$(dirname "$0")/.."
bash stubs/start.sh || { bash stubs/stop.sh; exit 1; }
mvn -B test
status=$?
bash stubs/stop.sh
exit $status
