#!/bin/sh
# Run by Maven before compiling: unpacks the AARs in target/aar and adds their classes, links the
# manifest with Capacitor's res/ and assets/ and the AARs' res/ by Debian's aapt into target/app.apk
# and the libraries' R classes in target/r, and tells Robolectric where the manifest and apk are.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res= pkgs=com.getcapacitor.android
mkdir -p target/r target/classes/com/android/tools
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
# aapt v1 takes no <id> tag in a values file.
sed -i 's/<id name=/<item type="id" name=/' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A $cap/assets -S $cap/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/r \
    --custom-package com.getcapacitor.android --extra-packages "$pkgs"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.getcapacitor.android\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/app.apk" >target/classes/com/android/tools/test_config.properties
