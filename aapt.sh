#!/bin/bash
# Unpacks the AAR dependencies and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/generated-sources/r $T/classes $T/aar
RES=()
PKGS=(com.selsatix com.solritra.nppmoneytransfer com.solritra.ntdmoneytransfer com.allmodulelib)
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && find "$d/res" -name "*.xml" -path "*values*" -exec sed -i -E "s#<id name=\"([^\"]*)\"\s*/>#<item type=\"id\" name=\"\1\"/>#g" {} +
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# Assets stay out of the package: Robolectric reads src/main/assets itself (test_config.properties),
# and aapt 1 refuses names that differ only in case (images/aeps_logo.png and images/AEPS_Logo.png).
ASSETS=()
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$EXTRA" -F $T/resources.ap_
mkdir -p $T/test-classes
for a in $T/test-aars/*.aar; do unzip -p "$a" classes.jar > $T/t.jar && unzip -qo $T/t.jar -d $T/test-classes; done
rm -f $T/t.jar
