#!/bin/sh
# Presses keys on the remote of the device stand-in (stubs/run-app.sh): up down left right center back
cd "$(dirname "$0")/.."
for key in "$@"; do echo "$key" >> target/device/keys; sleep 0.3; done
