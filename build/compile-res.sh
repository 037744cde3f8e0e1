#!/bin/bash
# Compiles src/main/res together with the res/ of every AAR (copied by Maven into target/aar) with
# Debian's aapt: writes R.java for the app and for each library package, the resource APK that
# Robolectric loads, and the test_config.properties that points Robolectric at it. It also puts each
# AAR's classes on the class path (target/classes). Run by Maven in generate-sources.
set -euo pipefail
base=$1
out=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
packages=()
resdirs=()
for file in "$out"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar/$name/
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$out/classes" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$out/aar-res/$name"
  # Rewrites that Debian's aapt (API 29) needs to read newer AAR resources.
  find "$out/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  find "$out/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  resdirs+=(-S "$out/aar-res/$name")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -I "$framework" -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/app-res.apk"
# core reads ColorStateListItem_android_lStar (API 31, dropped above): it reads the app's own lStar instead.
find "$out/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app-res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.example.webTest
PROPS
