#!/usr/bin/env bash
# The Android resource step that Maven lacks, run by the pom in generate-sources: unpacks the AARs
# that maven-dependency-plugin copied to target/aar, puts their classes on the class paths (main
# AARs in target/classes, test-only ones in target/test-classes), links the app's resources and the
# libraries' with Debian's aapt into target/resources.ap_ and the libraries' R classes, and writes
# the test_config.properties through which Robolectric finds the packaged resources and manifest.
set -euo pipefail
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/res"
rm -rf "$t/generated-sources/aapt" && mkdir -p "$t/generated-sources/aapt"

resources=() packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  classes=$t/classes
  [ -e "$t/aar/main/$name.aar" ] || classes=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
  done
  # Only main libraries' resources are linked; aapt knows Android 10's attributes, so folders for
  # newer versions stay out, as does Android 12's android:lStar, and it reads ids only in the
  # <item type="id"> form.
  if [ "$classes" = "$t/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    rm -rf "$t/res/$name" && cp -r "$dir/res" "$t/res/$name" && rm -rf "$t/res/$name"/*-v3?
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' "$t/res/$name"/values*/*.xml
    resources+=(-S "$t/res/$name")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" -J "$t/generated-sources/aapt" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# src/main/java holds the app's own R.
rm -rf "$t/generated-sources/aapt/space"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=space.melrarel.twa
EOF
