#!/usr/bin/env bash
# The start command: starts the backend and ad server stand-ins, launches the app in Robolectric from its
# launcher intent and does the steps given, printing the screen after each (see README).
#   ./run.sh [-o FILE.png] [-a FILE.wav] [-v] STEP...   e.g. ./run.sh agree wait 3000 tap 360 500 wait 1000
set -eu
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host.classpath
# the device's clock, which the clock step moves on, is the process's own (libhostclock)
exec env LD_PRELOAD="$PWD/target/native/libhostclock.so" java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -cp "target/test-classes:target/classes:$(cat target/host.classpath):target/monitor/classes.jar" host.Main "$@"
