#!/usr/bin/env bash
# usage: aapt-res.sh <basedir> <build dir> <jar tool>. Unpacks the AARs copied to <build>/aar/{main,test}: classes.jar
# (+libs/*.jar) -> <build>/classes | <build>/test-classes; compiles app res + AAR res with aapt (v1) against the API-29
# framework-res.apk into <build>/placemaker.ap_ and R.java for the app and every AAR package with resources (same ids).
set -euo pipefail
base=$1; build=$2; jar=${3:-jar}; fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi; }
for scope in main:classes test:test-classes; do
  for aar in "$build/aar/${scope%%:*}"/*.aar; do
    [ -e "$aar" ] || continue; d=${aar%.aar}; rm -rf "$d"; x "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$build/${scope#*:}"; fi; done
  done
  rm -f "$build/${scope#*:}/META-INF/MANIFEST.MF"
done
# AAPT2-isms in AAR values that aapt v1 rejects: <id name=x/> -> <item type="id" name=x/>; format= on android: attrs
find "$build/aar/main" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
res=(-S "$base/src/main/res"); pkgs=()          # first -S wins on duplicates; later ones are overlays
for d in "$build"/aar/main/*/; do d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done
gen=$build/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"; extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$fw" \
  -J "$gen" -F "$build/placemaker.ap_" ${extra:+--extra-packages "$extra"}
