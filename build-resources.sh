#!/bin/sh
# Puts the AARs' classes on the class path and makes R and the resource table with Debian's aapt.
set -e
cd "$(dirname "$0")"
root=$(pwd)
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res="-S src/main/res"
pkgs=""
for aar in $t/aar/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="${pkgs:+$pkgs:}$p"
done
# AARs that only the tests use (Robolectric's) give classes to the test class path alone
for aar in $t/aar-test/*.aar; do
    [ -f "$t/aar/$(basename "$aar")" ] && continue
    unzip -p "$aar" classes.jar > $t/test.jar
    unzip -q -o $t/test.jar -d $t/test-classes
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$pkgs"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$root/$t/resources.ap_" \
    "$root/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
