#!/usr/bin/env bash
# The start: builds when needed, then runs the stand-in host's Start with these arguments
# (settings can be overridden through JAVA_OPTS, e.g. JAVA_OPTS=-Ddsn.url=...; LRP_CLASSPATH goes ahead of
# target/classes, e.g. a folder with the WeChat handler's own SQL.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs solution pom.xml -newer target/classpath.txt -print -quit)" ]; then
  mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
  touch target/classpath.txt
fi
exec java ${JAVA_OPTS:-} -cp "${LRP_CLASSPATH:+$LRP_CLASSPATH:}target/classes:$(cat target/classpath.txt)" com.vellelia.yigo.host.Start "$@"
