#!/bin/bash
# Unpacks the androidx AARs (classes onto the class path, res/ for aapt), runs Debian's aapt over the
# app's manifest and res, and tells Robolectric where the manifest and resource package are.
set -eu -o pipefail
base=$1; target=$2
pkg=com.telbenor.lomag.lomagweb
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar" "$target/aar-res"
unz() { unzip -qo "$1" -x "META-INF/*" -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
res_dirs=(); extra=()
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$target/aar/$name
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -e "$jar" ] && unz "$jar" "$dest"; done
    [ $scope = test ] && continue
    if [ -s "$dir/R.txt" ]; then
      extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      rm -rf "$target/aar-res/$name"; mkdir -p "$target/aar-res/$name"; cp -r "$dir/res" "$target/aar-res/$name/res"
      { grep -rl '<id name=' "$target/aar-res/$name/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
      res_dirs+=(-S "$target/aar-res/$name/res")
    fi
  done
done
IFS=:; packages="${extra[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I "$framework" --custom-package $pkg --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
