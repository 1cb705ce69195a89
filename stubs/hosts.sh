#!/usr/bin/env bash
# Starts, on this machine, the hosts that the jobs talk to: the real Elasticsearch 7.17 (port 9200),
# the stand-in for the maker's site (port 8000) and PostgreSQL (port 5432, role, password and
# database "jobs"). "bash stubs/hosts.sh stop" stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
pids=target/hosts.pids
if [ "${1:-}" = stop ]; then
  [ -f $pids ] && kill $(cat $pids) 2>/dev/null || true
  rm -f $pids
  service postgresql stop
  exit 0
fi

mkdir -p target
mvn -B -q -f stubs/elasticsearch/pom.xml compile exec:java > target/elasticsearch.log 2>&1 &
echo $! >> $pids
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/web > target/web.log 2>&1 &
echo $! >> $pids

service postgresql start
postgres() { (cd / && runuser -u postgres -- "$@"); }
for i in $(seq 30); do postgres pg_isready -q && break; sleep 1; done
postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'jobs'" | grep -q 1 \
  || postgres psql -qc "CREATE ROLE jobs LOGIN PASSWORD 'jobs'"
postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'jobs'" | grep -q 1 \
  || postgres createdb -O jobs jobs

for i in $(seq 300); do
  curl -sf localhost:9200/ > /dev/null && curl -sf localhost:8000/download.html > /dev/null && exit 0
  sleep 1
done
echo "The hosts did not answer; see target/elasticsearch.log and target/web.log" >&2
exit 1
