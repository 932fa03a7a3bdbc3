#!/bin/sh
# Called by pom.xml (exec-maven-plugin, generate-sources) as: sh android-res.sh <project.build.directory>
# Input : <target>/aars/main/*.aar and <target>/aars/test/*.aar (copied by maven-dependency-plugin:copy)
# Output: AAR classes (classes.jar, libs/*.jar) unpacked into <target>/classes (test AARs: <target>/test-classes),
#         <target>/generated-sources/r: R.java for the app package, tech.velridex.sdk and every AAR package with a non-empty R.txt,
#         <target>/resources.ap_ (app + AAR res and app assets, compiled by aapt v1) and Robolectric's
#         <target>/test-classes/com/android/tools/test_config.properties pointing at it.
set -eu
T=$1
B=$(cd "$(dirname "$0")" && pwd)
MANIFEST=$B/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "android-res.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES="" PKGS=""
for scope in main test; do
  out=$T/classes; [ $scope = main ] || out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-era syntax that aapt v1 rejects; android:lStar (API 31) is unknown to API 29's framework-res
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
        s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
        s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g;
        s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;
        s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
      RES="$RES -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(pkg_of "$d/AndroidManifest.xml")"; fi
  done
done

ASSETS=""; if [ -d "$B/src/main/assets" ]; then ASSETS="-A $B/src/main/assets"; fi
# app res first: with several -S, aapt v1 lets the leftmost win (the others become overlays)
aapt package -f -m --auto-add-overlay --extra-packages "tech.velridex.sdk$PKGS" \
  -M "$MANIFEST" -S "$B/src/main/res" $RES $ASSETS -I $FW \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
