#!/bin/sh
# Stands in for the phone app that signs the TV in: scans, approves or cancels the QR code shown on
# the TV, through the cloud stand-in's /phone endpoints.
# Usage: stubs/phone.sh codes | scan [code] | approve [code] [user] | cancel [code]
# (no code: the live code that the TV polled last, the one on its screen; user: the cloud user's nickname, default "demo")
PORT=${CLOUD_PORT:-443}
CLOUD="https://api.nas-cloud.example:$PORT"
curl() { command curl -sS -k --resolve "api.nas-cloud.example:$PORT:127.0.0.1" "$@"; echo; }
case "$1" in
  codes) curl "$CLOUD/phone/codes" ;;
  scan|cancel) curl -X POST --data-urlencode "code=$2" "$CLOUD/phone/$1" ;;
  approve) curl -X POST --data-urlencode "code=$2" ${3:+--data-urlencode "user=$3"} "$CLOUD/phone/approve" ;;
  *) echo "usage: $0 codes | scan [code] | approve [code] [user] | cancel [code]" >&2; exit 2 ;;
esac
