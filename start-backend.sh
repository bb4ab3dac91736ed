#!/usr/bin/env bash
# Runs the stand-in vehicle-service backend (stubs/java/backend) on port 7070.
set -e
cd "$(dirname "$0")"
mvn -q -B compile
exec java -cp target/classes backend.BackendServer 7070 stubs/backend-seed.properties
