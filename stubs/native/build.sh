#!/bin/sh
# Builds the native stand-ins into $1 (target/native): one shared library each, JNI headers from the JDK.
set -e
out=$1
mkdir -p "$out"
JH=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
cc() { name=$1; shift; gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$out/lib$name.so" "$@"; }
# one line a library: cc <name> <sources> <libraries>
cc xpack stubs/native/xpack.c
cc patch -DPATCH_LIB stubs/native/xpack.c
cc securityguard stubs/native/securityguard.c
cc cocos2dlua stubs/native/cocos2dlua.c -lspeex
