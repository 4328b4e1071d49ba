#!/usr/bin/env bash
# Builds the native libraries that the classes load into the folder given ($1), which the
# tests and the start find through java.library.path.
set -e
out=$1
mkdir -p "$out"
root=$(cd "$(dirname "$0")/../../.." && pwd)
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
jni="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc -shared -fPIC -o "$out/libvid.so" "$root/stubs/native/vid.c"
# libspeex.so here is the JNI glue of com.prilano.speex.Speex; it links Debian's libspeex.so.1
# and libspeexdsp.so.1 from the system folders (no -L to $out).
gcc -shared -fPIC $jni -o "$out/libspeex.so" "$root/src/main/native/speex_jni.c" -lspeex -lspeexdsp
g++ -shared -fPIC $jni -o "$out/libsoundtouch_jni.so" "$root/src/main/native/soundtouch_jni.cpp" -lSoundTouch
# The start command's device clock (src/host/native/clock.c), which run.sh preloads.
gcc -shared -fPIC $jni -o "$out/libhostclock.so" "$root/src/host/native/clock.c" -ldl
