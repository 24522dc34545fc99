#!/bin/sh
# Starts one of the programs from the project's root: ./run.sh <main class> [arguments]
# Builds first when needed. The JDK flags patch in the Win32MediaTray stand-in that printing uses.
cd "$(dirname "$0")" || exit 1
[ -f target/classpath.txt ] && [ -d target/classes ] || mvn -q package -DskipTests || exit 1
exec java --patch-module java.desktop=target/stubs --add-exports java.desktop/sun.print=ALL-UNNAMED \
  -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" "$@"
