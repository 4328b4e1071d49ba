#!/usr/bin/env bash
# Builds the native libraries that the classes load into the folder given ($1), which the
# tests and the start find through java.library.path.
set -e
out=$1
mkdir -p "$out"
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../../.." && pwd)
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
inc="-I$jhome/include -I$jhome/include/linux"
gcc -shared -fPIC -o "$out/libvid.so" "$root/stubs/native/vid.c"
