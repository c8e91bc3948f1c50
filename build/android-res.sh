#!/usr/bin/env bash
# Compiles the app's resources with the libraries' (AARs unpacked by Maven into target/aar) into
# target/resources.ap_ and the libraries' R classes, puts the libraries' classes on the class path,
# and copies src/main/java less the files named in build/excluded.txt (or in $EXCLUDED) to target/src-main.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
t=target
rm -rf $t/src-main; cp -r src/main/java $t/src-main
{ grep -v '^\s*\(#\|$\)' "${EXCLUDED:-build/excluded.txt}" || true; } | cut -d' ' -f1 | while read -r f; do rm -f "$t/src-main/$f"; done
rm -rf $t/aar-res $t/generated-sources/r; mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
aapt dump resources $fw 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z_]+' | sed 's/.*attr\///' | sort -u > $t/fw-attrs.txt
args=(); pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x "META-INF/*" 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x "META-INF/*" 2>/dev/null || true; done
  if [ -d "$d/res" ]; then
    python3 build/aar-res-fix.py "$d/res" $t/aar-res/$n $t/fw-attrs.txt
    args+=(-S $t/aar-res/$n)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I $fw -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_ > $t/aapt.log 2>&1 \
  || { grep -v 'nothing matches overlay' $t/aapt.log; exit 1; }
# The project's own R.java (src/main/java) stays; res/values/public.xml pins its ids.
rm -f $t/generated-sources/r/com/valmerix/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.valmerix.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
