#!/bin/sh
# Stands in for HiveServer2 (and the Databricks SQL endpoint): Spark 3.5.1's own Thrift server,
# org.apache.spark.sql.hive.thriftserver.HiveThriftServer2, from the build's classpath, listening on
# 127.0.0.1:${HIVE_PORT:-10000}, with its warehouse and Derby metastore under the given directory.
# Usage: stubs/start-hive.sh [dir]   (default dir /tmp/fire-hive; runs in the foreground, add & to detach)
# JDBC URL: jdbc:hive2://127.0.0.1:10000/default   driver: org.apache.hive.jdbc.HiveDriver
# The Derby metastore is also served on 127.0.0.1:${DERBY_PORT:-1527}, so that the agent's own Spark session (which
# reads Hive tables directly, as on a cluster) shares it: start the agent with
#   -Dspark.hadoop.javax.jdo.option.ConnectionURL=jdbc:derby://127.0.0.1:1527/metastore_db
#   -Dspark.hadoop.javax.jdo.option.ConnectionDriverName=org.apache.derby.jdbc.ClientDriver -Dspark.sql.warehouse.dir=<dir>/warehouse
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$(mkdir -p "${1:-/tmp/fire-hive}" && cd "${1:-/tmp/fire-hive}" && pwd)
CPF="$ROOT/target/stubs-classpath.txt"
if [ ! -s "$CPF" ] || [ "$ROOT/pom.xml" -nt "$CPF" ]; then
  mkdir -p "$ROOT/target"
  (cd "$ROOT" && { mvn -o -q -B dependency:build-classpath -Dmdep.outputFile="$CPF.$$" || mvn -q -B dependency:build-classpath -Dmdep.outputFile="$CPF.$$"; } >"$CPF.log" 2>&1) || { cat "$CPF.log" >&2; exit 1; }
  mv "$CPF.$$" "$CPF"
fi
OPENS=$(sed -n 's:.*<java17.opens>\(.*\)</java17.opens>.*:\1:p' "$ROOT/pom.xml")
cd "$DIR"
exec java -Xmx1g $OPENS -Dspark.master=local[2] -Dspark.ui.enabled=false -Dspark.driver.host=127.0.0.1 \
  -Dspark.sql.warehouse.dir="$DIR/warehouse" -Dderby.system.home="$DIR" \
  -Dderby.drda.startNetworkServer=true -Dderby.drda.host=127.0.0.1 -Dderby.drda.portNumber="${DERBY_PORT:-1527}" \
  -Dspark.hadoop.javax.jdo.option.ConnectionURL="jdbc:derby:;databaseName=metastore_db;create=true" \
  -cp "$(cat "$CPF")" org.apache.spark.sql.hive.thriftserver.HiveThriftServer2 \
  --hiveconf hive.server2.thrift.bind.host=127.0.0.1 --hiveconf hive.server2.thrift.port="${HIVE_PORT:-10000}"
