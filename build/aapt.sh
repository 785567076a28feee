#!/bin/bash
# Build step (generate-sources, after copy-dependencies): unzips the AARs' jars onto the class path
# (test-only AARs into target/test-classes), rewrites support-library names to AndroidX, patches the
# AARs' aapt2-style res for Debian's aapt v1, and runs aapt: R.java for the app and for every library
# package that refers to its R, plus target/resources.ap_ for Robolectric. Skipped when nothing changed.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/tmp   # surefire's java.io.tmpdir (Robolectric extracts android-all there)
APP_PACKAGE=com.braverel.musicplayer
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

main_aars=$(ls $T/aars/main/*.aar)
test_aars=$(cd $T/aars/test && for a in *.aar; do [ -e ../main/$a ] || echo $T/aars/test/$a; done)

stamp=$( (ls $T/aars/main $T/aars/test; sha1sum build/aapt.sh build/jetify.py src/main/AndroidManifest.xml;
  find src/main/res -type f -print0 | sort -z | xargs -0r sha1sum) | sha1sum)
if [ -f $T/aapt.stamp ] && [ "$(cat $T/aapt.stamp)" = "$stamp" ] && [ -f $T/resources.ap_ ]; then
  exit 0
fi

rm -rf $T/aars/x $T/aars/res $T/aars/assets $T/generated-sources/r
mkdir -p $T/aars/x $T/aars/res $T/aars/assets $T/generated-sources/r $T/classes $T/test-classes

# jars: classes.jar and libs/*.jar of each AAR
main_jars=()
for aar in $main_aars; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' -d $T/aars/x/$n 2>/dev/null || true
  for jar in $T/aars/x/$n/classes.jar $T/aars/x/$n/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; main_jars+=("$jar"); fi
  done
  if [ -d $T/aars/x/$n/res ]; then mv $T/aars/x/$n/res $T/aars/res/$n; fi
  if [ -d $T/aars/x/$n/assets ]; then cp -r $T/aars/x/$n/assets/. $T/aars/assets/; fi
done
for aar in $test_aars; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d $T/aars/x/$n 2>/dev/null || true
  for jar in $T/aars/x/$n/classes.jar $T/aars/x/$n/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/test-classes; fi
  done
done

# support-library names -> AndroidX; the library packages that refer to their R
packages=$(python3 build/jetify.py $T/jetifier/jetifier-core-*.jar $T/classes "${main_jars[@]}" | grep -vx "$APP_PACKAGE" || true)

# aapt2-style res -> aapt v1
for d in $T/aars/res/*; do
  find "$d" -path '*/values*/*.xml' -print0 | xargs -0r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g'
  find "$d" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) -print0 \
    | xargs -0r sed -i 's#"@id/#"@+id/#g'
done

res_args=(-S src/main/res)
for d in $T/aars/res/*; do res_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A $T/aars/assets \
  -I $FRAMEWORK --extra-packages "$(echo $packages | tr ' ' ':')" \
  -J $T/generated-sources/r -F $T/resources.ap_
rm -rf $T/aars/x
echo "$stamp" > $T/aapt.stamp
