#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs' classes onto the class paths, links the app's
# resources and assets with theirs by Debian's aapt (which writes the androidx R classes), and tells
# Robolectric where the linked resources are.
set -euo pipefail
shopt -s nullglob
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  classes="$target/classes"
  case "$aar" in */test-aars/*) classes="$target/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d "$classes"; done
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    for values in "$dir"/res/values*/*.xml; do
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$values"
    done
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
link() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${resources[@]}" -A src/main/assets "$@"
}
link -m -J "$target/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.apk"
# The app's own R.java is committed with the same ids.
rm "$target/generated-sources/aapt/uk/co/meltelin/milkyway/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=uk.co.meltelin.milkyway\n' \
  "$PWD/$target/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
# The newer release that the update server's stand-in serves in the tests.
link --version-code 7 --version-name 1.0.6 --replace-version -F "$target/milky-way-planner-1.0.6.apk"
