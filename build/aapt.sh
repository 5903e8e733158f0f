#!/usr/bin/env bash
# Android resources without an Android SDK: unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class path (target/classes), and compiles the app's, Capacitor's and the AARs'
# resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and R.java for each
# library package (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --omit=peer
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x
mkdir -p target/aar-x target/classes target/generated-sources/r
res=()
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 syntax for ids, and a local stand-in for an API 31 attribute that framework-res lacks.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m --debug-mode --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -F target/resources.ap_ -J target/generated-sources/r --extra-packages "$pkgs"
