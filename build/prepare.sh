#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: AAR classes onto the class path, R and the
# resource package from Debian's aapt, and the native VoIP stand-in from stubs/voip.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-classes" "$T/generated-sources/r" "$T/native"

for aar in "$T"/aars/*.aar; do
  [ -e "$aar" ] || continue
  stamp="$T/aars/.$(basename "$aar").done"
  [ -e "$stamp" ] && continue
  tmp=$(mktemp -d)
  unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && { unzip -q -o "$tmp/classes.jar" -d "$T/aar-classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
  rm -rf "$tmp"; touch "$stamp"
done
cp -r "$T/aar-classes/." "$T/classes/"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
  --custom-package com.dormeren.smartms --auto-add-overlay
javac -nowarn -encoding UTF-8 -d "$T/classes" "$T"/generated-sources/r/com/dormeren/smartms/*.java

# The test JVM's host names (-Djdk.net.hosts.file): this machine's, and the outside web services
# that stubs/java/stubserver/WebServices stands in for
{ cat /etc/hosts; echo "127.0.0.1 localhost $(hostname)"
  echo "127.0.0.1 maps.googleapis.com api.embed.ly i.embed.ly"; } > "$T/hosts"

if [ -f stubs/voip/swsmartmsvoip.c ]; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -pthread -I"$jh/include" -I"$jh/include/linux" \
    -o "$T/native/libSwSmartmsVoip.so" stubs/voip/swsmartmsvoip.c
fi
