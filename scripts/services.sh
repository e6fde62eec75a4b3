#!/usr/bin/env bash
# Installs (if absent) and starts on loopback what the program and its tests need:
# MariaDB with the schema, s3proxy (filesystem backend), GreenMail (SMTP), and the stand-ins in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=${RUN_DIR:-/tmp/renvalor-run}
mkdir -p "$RUN"
M2=${HOME}/.m2/repository

# --- MariaDB ---------------------------------------------------------------------------------------
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
cat > /etc/mysql/mariadb.conf.d/99-renvalor.cnf <<'CNF'
[mysqld]
bind-address = 127.0.0.1
port = 3306
lower_case_table_names = 1
CNF
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe > "$RUN/mariadb.log" 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS renvalor;
CREATE USER IF NOT EXISTS 'renvalor'@'127.0.0.1' IDENTIFIED BY 'renvalor';
CREATE USER IF NOT EXISTS 'renvalor'@'localhost' IDENTIFIED BY 'renvalor';
GRANT ALL ON renvalor.* TO 'renvalor'@'127.0.0.1';
GRANT ALL ON renvalor.* TO 'renvalor'@'localhost';
SQL
mariadb -uroot renvalor < src/main/resources/schema.sql

# --- jars of s3proxy and GreenMail from Maven Central ---------------------------------------------
S3P=$M2/org/gaul/s3proxy/2.7.0/s3proxy-2.7.0-jar-with-dependencies.jar
GM=$M2/com/icegreen/greenmail-standalone/2.1.3/greenmail-standalone-2.1.3.jar
[ -f "$S3P" ] || mvn -q -B dependency:get -Dartifact=org.gaul:s3proxy:2.7.0:jar:jar-with-dependencies
[ -f "$GM" ] || mvn -q -B dependency:get -Dartifact=com.icegreen:greenmail-standalone:2.1.3

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { for i in $(seq 1 60); do port_open "$1" && return 0; sleep 1; done; echo "port $1 did not open" >&2; return 1; }

# --- s3proxy ---------------------------------------------------------------------------------------
if ! port_open 8081; then
  mkdir -p "$RUN/s3/renvalor" "$RUN/s3/uploads.example" "$RUN/s3/gceasydumps-graph" "$RUN/s3/runmetrics"
  cat > "$RUN/s3proxy.conf" <<CONF
s3proxy.endpoint=http://127.0.0.1:8081
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=local-identity
s3proxy.credential=local-credential
jclouds.provider=filesystem
jclouds.filesystem.basedir=$RUN/s3
CONF
  (nohup java -jar "$S3P" --properties "$RUN/s3proxy.conf" > "$RUN/s3proxy.log" 2>&1 &)
  wait_port 8081
fi

# --- GreenMail: SMTP 3025, API 8083 -----------------------------------------------------------------
if ! port_open 3025; then
  (nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled \
     -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8083 -jar "$GM" > "$RUN/greenmail.log" 2>&1 &)
  wait_port 3025
fi

# --- stand-ins in stubs/ (one server on 8089) ------------------------------------------------------
if [ "${1:-}" != "--no-stubs" ] && ! port_open 8089; then
  mvn -q -B -o compile -DskipTests || mvn -q -B compile -DskipTests
  mvn -q -B dependency:build-classpath -Dmdep.outputFile="$RUN/cp.txt" >/dev/null
  rm -rf "$RUN/stub-classes" && cp -r target/classes "$RUN/stub-classes"   # a copy: later builds rewrite target/
  (nohup java -cp "$RUN/stub-classes:$(cat "$RUN/cp.txt")" com.renvalor.stubs.StubServer 8089 "$RUN" > "$RUN/stubs.log" 2>&1 &)
  wait_port 8089
fi
echo "services up"
