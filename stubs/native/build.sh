#!/usr/bin/env bash
# Builds the native stand-ins (libt6host.so, libt6gsc.so) for tests and the start:
#   bash stubs/native/build.sh <outdir>
set -euo pipefail
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
[ -f "$jdk/include/jni.h" ] || { echo "build.sh: no jni.h under $jdk/include (set JAVA_HOME)" >&2; exit 1; }
mkdir -p "$out"
for lib in t6host t6gsc; do
  gcc -shared -fPIC -O2 -Wall -pthread -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/lib$lib.so" "$here/$lib.c"
done
