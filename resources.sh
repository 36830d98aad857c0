#!/usr/bin/env bash
# Run by Maven: unpacks the AARs, their classes into target/classes, and compiles all resources and
# assets with aapt into target/app.apk, with the libraries' R in target/gen.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
args=(-S ../src/main/res -S $cap/res)
for aar in dependency/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d classes; done
  [ -d $dir/res ] && args+=(-S $dir/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
# aapt 1 knows neither <id/> tags nor android:lStar.
sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' dependency/*/res/values/values.xml
mkdir -p gen
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -A $cap/assets -A ../src/main/assets -m -J gen \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" -F app.apk \
  --custom-package com.getcapacitor.android --extra-packages ${packages#:}
