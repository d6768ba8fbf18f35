#!/bin/sh
# Starts the stand-in Banana Pi nodes (stubs/java/stubs/StandInNodes.java) from the repository
# root; build first (see README.md). Argument: number of nodes, default 3. Needs root (SFTP on port 22).
cd "$(dirname "$0")/.." || exit 1
exec java -cp "target/test-classes:$(cat target/test-classpath.txt)" stubs.StandInNodes "$@"
