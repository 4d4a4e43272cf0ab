#!/bin/sh
# Called by exec-maven-plugin (generate-sources) from the project dir; $1 = target dir.
# Unpacks the AARs that maven-dependency-plugin copied to $1/aar/<scope>/, unzips each
# classes.jar into target/classes (test scope: target/test-classes), then links app + AAR
# resources with aapt v1 into $1/app.apk and writes R.java for the app and each AAR package.
set -eu
T=$1
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
set --
PKGS=""
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  case "$aar" in
    "$T"/aar/test/*) (cd "$T/test-classes" && jar xf "$d/classes.jar"); continue ;;
    *) (cd "$T/classes" && jar xf "$d/classes.jar") ;;
  esac
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name=".."/> (lifecycle, savedstate): rewrite as <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    set -- "$@" -S "$d/res"
  fi
  # an R class for every AAR compiled against one (non-empty R.txt), named after its manifest package
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}:com.wang.avi:com.mbridge.msdk.reward" \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.apk"
