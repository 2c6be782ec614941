#!/usr/bin/env bash
# Unpacks the AARs that Maven's initialize phase copies to TARGET/aars, their classes into the
# app's (androidx.test:monitor's into the tests'), and compiles src/main/res with their res: one
# R.java for the app and a copy for each library package, the resource apk that Robolectric reads,
# and the test_config.properties that points Robolectric at it.
set -euo pipefail
target=$1
app=com.cranems.vmdexspy
gen=$target/generated-sources/r
res=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -q "$file" -d "$aar"
    classes=$target/classes
    [ "${aar##*/}" = androidx.test.monitor ] && classes=$target/test-classes
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d "$classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$gen" -F "$target/resources.ap_"
for package in "${packages[@]}"; do
    mkdir -p "$gen/${package//.//}"
    sed "s/^package $app;/package $package;/" "$gen/${app//.//}/R.java" > "$gen/${package//.//}/R.java"
done
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$app
PROPERTIES
