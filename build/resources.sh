#!/bin/bash
# Unpacks the aar libraries (classes into the class folders) and runs Debian's aapt:
# R for the app and for each library with resources, and the resource apk Robolectric loads.
set -e
B="$1"; cd "$(dirname "$0")/.."
mkdir -p "$B/aar" "$B/classes" "$B/test-lib-classes" "$B/generated-sources/r" "$B/robolectric/com/android/tools"
unpack() { # aar folder, classes folder
  for f in "$1"/*.aar; do
    d="$B/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    fi
  done
}
unpack "$B/aars/main" "$B/classes"
unpack "$B/aars/test" "$B/test-lib-classes"
S=(); P=""
for f in "$B"/aars/main/*.aar; do
  d="$B/aar/$(basename "$f" .aar)"
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -J "$B/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$B/resources.ap_"
cat > "$B/robolectric/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.valbevia.weather.forecast
P
