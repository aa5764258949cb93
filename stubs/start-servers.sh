#!/bin/sh
# Starts the stand-ins for the cloud account service (HTTPS :443) and the home NAS (HTTP :8080) in one
# process, in the foreground; prints "ready" once both listen. Settings as environment variables:
# CLOUD_PORT NAS_PORT NAS_ADDRESS NAS_ROOT CODE_TTL_SECONDS TOKEN_TTL_SECONDS NAS_USER NAS_PASSWORD
# NAS_SN NAS_NAME CLOUD_USER SIGN_SECRET. Stop with Ctrl-C (or kill the java process).
set -e
cd "$(dirname "$0")/.."
rm -rf target/stub-servers
mkdir -p target/stub-servers
javac -encoding UTF-8 -d target/stub-servers $(find stubs/servers -name '*.java')
exec java -Djava.awt.headless=true -cp target/stub-servers nasstub.NasStubServers
