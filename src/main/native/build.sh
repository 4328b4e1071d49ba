#!/usr/bin/env bash
# Builds the native libraries that the classes load into the folder given ($1), which the
# tests and the start find through java.library.path.
set -e
out=$1
mkdir -p "$out"
root=$(cd "$(dirname "$0")/../../.." && pwd)
gcc -shared -fPIC -o "$out/libvid.so" "$root/stubs/native/vid.c"
