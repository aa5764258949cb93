#!/bin/sh
# Starts the app on the Robolectric device stand-in (stubs/host/androidhost/RunApp.java), after the
# stand-in servers (stubs/start-servers.sh) are up. It runs until the app has no activity left or
# Ctrl-C. Screens: target/device/screen.png (newest) and screen-NNN.png; log: target/device/app.log;
# remote keys: stubs/key.sh up|down|left|right|center|back. The signed-in user is kept in
# target/device/shared_prefs across runs.
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -DforkedProcessExitTimeoutInSeconds=1
