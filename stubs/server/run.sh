#!/usr/bin/env bash
# Stand-in game server for My World (not part of the project): compiles it against the client's
# classes into target/standin and runs it. Usage: stubs/server/run.sh [port] [version=V] [level=N] [gold=N]
set -e
cd "$(dirname "$0")/../.."
[ -d target/classes/mygame ] || mvn -q -B compile
mkdir -p target/standin
javac -d target/standin -cp target/classes stubs/server/src/standin/*.java
exec java -Dstandin.dir=stubs/server -cp target/standin:target/classes standin.StandIn "$@"
