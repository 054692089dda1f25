#!/usr/bin/env bash
# Starts the stub servers, then launches Melvofen under Robolectric and saves what it shows:
# target/start/screen.png and target/start/screen.txt.
set -e
cd "$(dirname "$0")"
bash stubs/start.sh
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
