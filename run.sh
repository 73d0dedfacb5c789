#!/usr/bin/env bash
# Starts the stand-in server on loopback, then the app's launcher activity under Robolectric
# pointed at it; prints the screen's texts and saves its picture under target/screens/.
set -eu
cd "$(dirname "$0")"
port=${1:-9700}
mvn -q -B -ntp test-compile
java -cp target/classes standin.StandInServer "$port" & server=$!
trap 'kill $server' EXIT
mvn -q -B -ntp surefire:test -Dtest=Launcher -Dsaferi.server=127.0.0.1:$port
