#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar, puts their classes
# on the class path (TARGET/classes, or TARGET/test-classes for test-only ones), and compiles the
# app's resources with the libraries' into TARGET/resources.ap_ with Debian's aapt, writing the
# R classes of the libraries to TARGET/generated-sources/r and Robolectric's test_config.properties.
# The app's own R is the committed src/main/java/com/elsavik/link/R.java: pin-ids.py makes aapt give
# its resources the ids written there, and aapt's copy of the app's R is dropped.
# Needs: apt-get install aapt android-framework-res (the .ci/run installs them).
set -euo pipefail
t=$1
here=$(cd "$(dirname "$0")" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
test_only=" monitor "
mkdir -p "$t/classes" "$t/test-classes"
for f in "$t"/aar/*.aar; do
  n=$(basename "$f" .aar) d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
  out=$t/classes; [[ $test_only == *" $n "* ]] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
done
# keep META-INF/*.kotlin_module (Kotlin finds top-level functions through them); drop signatures
rm -f "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA "$t"/classes/META-INF/MANIFEST.MF
# framework attributes that Debian's framework-res (API 29) knows
aapt dump resources "$fw" | grep -oE 'android:attr/\w+' | sed 's|android:attr/||' | sort -u > "$t/framework-attrs.txt"
python3 "$here/fix-aar-res.py" "$t/aar" "$t/aar-res" "$t/framework-attrs.txt"
res=() pkgs=()
for d in "$t"/aar/*/; do
  n=$(basename "$d")
  [ -d "$t/aar-res/$n" ] && res+=(-S "$t/aar-res/$n")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
python3 "$here/pin-ids.py" src/main/java/com/elsavik/link/R.java src/main/res "$t/pin/values/public.xml"
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S "$t/pin" -S src/main/res "${res[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
rm "$t/generated-sources/r/com/elsavik/link/R.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$t/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.elsavik.link
EOP
