#!/usr/bin/env bash
# Starts the app here: the backend stand-in as its own process, then the launcher activity under
# Robolectric, which prints the screen's visible text and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Dbackend.keystore=target/backend.p12 -cp "target/test-classes:$(cat target/classpath.txt)" backend.BackendStandIn &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
