#!/bin/sh
# Starts the deck in MicroEmulator's window (./run.sh) or without one (./run.sh --headless), with
# the vendor server stand-in (stubs/standin) as the emulator's HTTP proxy on 127.0.0.1:$PORT.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
CP="target/classes:$(cat target/classpath.txt)"
PORT="${PORT:-8089}"
java -cp "$CP" standin.VendorServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
MAIN=org.microemu.app.Main
if [ "$1" = "--headless" ]; then
  MAIN=org.microemu.app.Headless
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" $MAIN \
  --device org/microemu/device/large/device.xml --propertiesjad deck.jad app.deck.DeckMIDlet
