#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aars: fetches Capacitor
# Android from npm, unpacks the AARs' classes into target/classes, and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/app.apk, with the R classes
# of the library packages.
set -euo pipefail
T=target
CAP=$T/capacitor/package/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
if [ ! -d "$CAP" ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent @capacitor/android@7.4.4 >/dev/null && tar xzf capacitor-android-7.4.4.tgz)
fi

res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
mkdir -p $T/classes
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads no aapt2-style <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done
rm -rf $T/classes/META-INF $T/classes/module-info.class

# Framework attributes newer than Debian's framework-res, at their API-35 ids.
aapt package -f -x -M stubs/android-attrs/AndroidManifest.xml -S stubs/android-attrs/res -I $FW -F $T/android-attrs.apk

rm -rf $T/assets $T/generated-sources/aapt
mkdir -p $T/assets $T/generated-sources/aapt
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $T/android-attrs.apk \
  "${res[@]}" -A $T/assets -J $T/generated-sources/aapt --extra-packages "$pkgs" -F $T/app.apk
# The app's own R.java is the hand-written one.
rm $T/generated-sources/aapt/app/velnotra/android/R.java
