#!/usr/bin/env bash
# Start command: the backend stand-in on 127.0.0.1, then the app under Robolectric (StartApp:
# RingHealthApplication, MainActivity, the ring stand-in). Prints the texts on screen and writes
# target/screenshots/start.png. Extra arguments go to Maven (e.g. -o, -Dstart.settleSeconds=15).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
python3 stubs/backend/server.py --port 0 > target/start-backend.out 2> target/start-backend.log &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 100); do grep -q '^PORT ' target/start-backend.out && break; sleep 0.1; done
port=$(sed -n 's/^PORT //p' target/start-backend.out)
echo "backend stand-in: http://127.0.0.1:$port (log: target/start-backend.log)"
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dbellavia.backend.url="http://127.0.0.1:$port" "$@"
echo "--- texts on screen ---"
cat target/start-screen.txt
echo "--- screenshot: target/screenshots/start.png ---"
