#!/usr/bin/env bash
# The start: builds when needed, then runs the stand-in host's Start with these arguments.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs solution pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" com.vellelia.yigo.host.Start "$@"
