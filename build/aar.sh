#!/bin/bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,all}, puts their classes into target/classes (test AARs into target/test-classes),
# links src/main/res with every AAR's res/ into target/resources.ap_ with aapt, compiles the libraries'
# R classes, and writes the test_config.properties through which Robolectric finds the app.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target; X=$T/aar/x; rm -rf "$X" "$T/r"; mkdir -p "$X" "$T/r" "$T/classes" "$T/test-classes"
pkgs=(); res=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  out=$T/test-classes; [ -e "$T/aar/main/$n.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && (cd "$out" && jar xf "$j"); done
  rm -rf "$out/META-INF/MANIFEST.MF"
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor API 31's android:lStar (framework-res here is API 29)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# the API 29 framework-res does not know the foreground service type "microphone" (API 30)
sed 's/android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/r" \
  --custom-package com.syvefen.readersphone.aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syvefen.readersphone\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
