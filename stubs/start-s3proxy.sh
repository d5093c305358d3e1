#!/usr/bin/env bash
# The S3 host of NodeSaveCSVS3, NodeReadCSVS3 and NodeReadAvroS3: s3proxy (org.gaul:s3proxy, from
# Maven Central through stubs/s3proxy-pom.xml) with its file-system backend, on
# 127.0.0.1:${S3PROXY_PORT:-8333}, access key "fireaccess", secret key "firesecret", bucket "fire";
# objects are files under ${S3PROXY_DIR:-/tmp/fire-s3proxy}/data. S3A reaches it through
# the system properties spark.hadoop.fs.s3a.endpoint=http://127.0.0.1:8333,
# spark.hadoop.fs.s3a.path.style.access=true and spark.hadoop.fs.s3a.directory.marker.retention=keep
# (the pom's surefire settings; the README for the agent).
# Idempotent: does nothing when the port already answers.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
PORT=${S3PROXY_PORT:-8333}
DIR=${S3PROXY_DIR:-/tmp/fire-s3proxy}
up() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
if up; then echo "s3proxy on 127.0.0.1:$PORT"; exit 0; fi
mkdir -p "$DIR/data/fire"
mvn -q -B -Dstyle.color=never -f "$HERE/s3proxy-pom.xml" dependency:build-classpath -Dmdep.outputFile="$DIR/cp.txt"
cat > "$DIR/s3proxy.conf" <<CONF
s3proxy.endpoint=http://127.0.0.1:$PORT
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=fireaccess
s3proxy.credential=firesecret
jclouds.provider=filesystem
jclouds.identity=fireaccess
jclouds.credential=firesecret
jclouds.filesystem.basedir=$DIR/data
CONF
cat > "$DIR/logback.xml" <<CONF
<configuration>
  <appender name="out" class="ch.qos.logback.core.ConsoleAppender"><encoder><pattern>%d %level %logger - %msg%n</pattern></encoder></appender>
  <root level="WARN"><appender-ref ref="out"/></root>
</configuration>
CONF
setsid nohup java -Dlogback.configurationFile="$DIR/logback.xml" -cp "$(cat "$DIR/cp.txt")" \
  org.gaul.s3proxy.Main --properties "$DIR/s3proxy.conf" > "$DIR/s3proxy.log" 2>&1 < /dev/null &
echo $! > "$DIR/s3proxy.pid"
for i in $(seq 60); do up && { echo "s3proxy on 127.0.0.1:$PORT"; exit 0; }; kill -0 $! 2>/dev/null || break; sleep 1; done
echo "s3proxy did not start; see $DIR/s3proxy.log" >&2; exit 1
