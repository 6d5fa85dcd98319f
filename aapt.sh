#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes into target/classes, links src/main/res and every AAR's res
# with Debian's aapt into R (target/generated-sources/aapt) and target/resources.ap_, writes
# Robolectric's test_config.properties, and makes the stand-in server's self-signed certificate.
# Arguments: the project folder and the framework-res.apk to link against.
set -e
base=$1
cd "$base/target"
rm -rf aar
mkdir -p aar classes test-classes/com/android/tools generated-sources/aapt
pkgs=app.belvalor.free
res=()
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "aar/$n"
  for j in "aar/$n/classes.jar" "aar/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d classes; fi
  done
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)
  if [ -d "aar/$n/res" ]; then res+=(-S "aar/$n/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$pkgs" -J generated-sources/aapt -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.belvalor.free\n' \
  "$base/src/main/AndroidManifest.xml" "$base/target/resources.ap_" > test-classes/com/android/tools/test_config.properties
if [ ! -f stub.jks ]; then
  keytool -genkeypair -keystore stub.jks -storepass changeit -keypass changeit -alias localhost \
    -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -validity 3650
fi
