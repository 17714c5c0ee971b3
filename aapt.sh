#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes), then makes R.java
# and the resource package from the app's res/ and the AARs' res/.
set -e
out=target; res="-S src/main/res"; pkgs=""
mkdir -p $out/classes $out/generated-sources/r
for a in $out/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $out/classes -x 'META-INF/*' || [ $? = 11 ]; }
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r --extra-packages "${pkgs#:}" -F $out/resources.ap_
mkdir -p $out/test-classes
for a in $out/aar-test/*.aar; do
  if [ ! -f "$out/aar/${a##*/}" ]; then unzip -p "$a" classes.jar > $out/t.jar; unzip -qo $out/t.jar -d $out/test-classes; fi
done
