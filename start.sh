#!/usr/bin/env bash
# Builds the MIDlet, starts the portal stand-in (stubs/portal) on port 8080 and opens the browser
# in MicroEmulator's window; closing the window ends both.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java stubs/portal/Portal.java 8080 stubs/portal/site &
portal=$!
trap 'kill $portal' EXIT
until (exec 3<>/dev/tcp/localhost/8080) 2>/dev/null; do
    sleep 0.2
done
java -Djdk.net.hosts.file=stubs/hosts -cp target/microemulator.jar org.microemu.app.Main --rms file \
    --propertiesjad target/browser.jad --appclasspath target/browser.jar unnamed.MocoBrowserMIDlet
