#!/bin/bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that the dependency
# plugin copied to target/aars, puts their classes on the class paths (androidx.test's on the
# test one), and makes R and resources.ap_ with Debian's aapt from src/main/res and the AARs' res.
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
U="$T/aar-unpacked"
rm -rf "$U" "$T/generated-sources/r" "$T/assets"
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"
RES=()
PKGS=()
for aar in $(find "$T/aars" -name '*.aar' | sort); do
    d="$U/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    case "$aar" in
        */androidx/test/*) out="$T/test-classes" ;;
        *) out="$T/classes" ;;
    esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do
        # Bugly's r-classes.jar holds stale R ids: aapt makes them anew
        if [ -f "$j" ] && [ "$(basename "$j")" != r-classes.jar ]; then unzip -q -o "$j" -d "$out"; fi
    done
    # the old support library is there for its classes; its res would clash with androidx core's
    case "$aar" in */androidx/test/*|*/com/android/support/*) continue ;; esac
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 knows <item type="id" name="x"/>, not aapt2's <id name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES+=(-S "$d/res")
        PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 29 \
    -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$EXTRA" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
