#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AAR dependencies' classes on the class path and
# compiles the app's resources (and the AARs') into R classes and target/resources.ap_ with
# Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
# Project packages whose files use a bare R.
PROJECT_R="com.synolix.xciptv:com.elviza.android.ads:com.elviza.android.ads.admob:com.elviza.android.ads.google:com.elviza.android.ads.pangle"
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ ! -e "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
      for v in "$d"/res/values*/*.xml; do
        [ -e "$v" ] || continue
        sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
               -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' "$v"
      done
      touch "$d/.done"
    fi
    if [ $scope = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
mkdir -p "$T/generated-sources/r" src/main/res
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]:-}${pkgs[*]:+:}$PROJECT_R")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.synolix.xciptv
PROPS
