#!/bin/bash
sdir="$(dirname "$0")"
JVM=java
"$JVM" -cp "$sdir/../../solr-webapp/webapp/WEB-INF/lib/*" org.apache.solr.cloud.ZkCLI "$@"
