#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs (Maven puts no AAR on a
# class path), then makes R and the resource package with Debian's aapt, and tells Robolectric where they are.
# Usage: tools/android-build.sh TARGET_DIR   (run from the project root)
set -euo pipefail
target=$(realpath "$1")
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars/res"
mkdir -p "$target/classes" "$target/aars/jars" "$target/aars/res" "$target/aars/test-classes" \
         "$target/generated-sources/r" "$target/test-classes/com/android/tools"

# Main AARs: classes beside ours in target/classes, resources kept for aapt.
res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  if unzip -l "$aar" classes.jar > /dev/null 2>&1; then
    unzip -o -q -p "$aar" classes.jar > "$target/aars/jars/$name.jar"
    unzip -o -q "$target/aars/jars/$name.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing but META-INF
  fi
  if [ "$(unzip -l "$aar" 'res/*' 2> /dev/null | grep -c ' res/')" -gt 0 ]; then
    rm -rf "$target/aars/res/$name"
    unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d "$target/aars/res/$name"
    res_args+=(-S "$target/aars/res/$name/res")
    packages+=("$(grep -o 'package="[^"]*"' "$target/aars/res/$name/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# Test AARs (androidx.test monitor): classes for surefire's extra class path.
for aar in "$target"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  unzip -o -q -p "$aar" classes.jar > "$target/aars/jars/$(basename "$aar" .aar).jar"
  unzip -o -q "$target/aars/jars/$(basename "$aar" .aar).jar" -d "$target/aars/test-classes" -x 'META-INF/*'
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  "${assets[@]}" -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.pellelio.britainroadatlas
PROPS
