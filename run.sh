#!/usr/bin/env bash
# Starts the program as a user runs it: the stand-in server and the GPS receiver stand-in in the background, then the
# MIDlet in MicroEmulator's window. The stand-ins end when the emulator window closes.
set -euo pipefail
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-8480}
BT_PORT=${BT_PORT:-8481}
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="$(cat target/cp.txt):target/classes"
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
java -cp "$CP" stubs.server.StandInServer "$HTTP_PORT" &
SERVER=$!
GPS_LOG=target/gps-receiver.log
java -cp "$CP" $BT stubs.gps.GpsReceiver "$BT_PORT" > "$GPS_LOG" 2>&1 &
GPS=$!
trap 'kill $SERVER $GPS 2>/dev/null' EXIT
for _ in $(seq 60); do grep -q "GPS receiver ready" "$GPS_LOG" && break; sleep 0.5; done
java -cp "$CP" $BT -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$HTTP_PORT" \
    org.microemu.app.Main --rms file --appclassloader system --propertiesjad SpeedAlert.jad speedalert.SpeedAlert
