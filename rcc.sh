#!/bin/sh
# Starts Remote Control Central from the repository root (build it first: see README.md).
# A first start takes the loopback configuration of stubs/config.json.
cd "$(dirname "$0")" || exit 1
[ -f config.json ] || cp stubs/config.json config.json
mkdir -p FISavedFiles
exec java -Djava.library.path=target/native -cp "target/classes:$(cat target/classpath.txt)" configgui.java.RccStarter "$@"
