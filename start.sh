#!/bin/bash
# Starts the app as a user would: the stand-in server, then the launcher under Robolectric (first-run
# setup, Done, splash, main screen); saves a screenshot to target/start.png and prints the texts shown.
cd "$(dirname "$0")"
PORT=${PORT:-8766}
python3 stubs/server/server.py --port "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
mvn -q test -Dtest=AppStartTest -Dweather.server=http://127.0.0.1:$PORT -Dstart.shots=target/start.png
