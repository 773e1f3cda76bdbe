#!/usr/bin/env bash
# Links the app's resources with those of the AARs (unpacked by ../libs) through Debian's aapt:
# R.java for the app and each library package, and target/resources.ap_ that Robolectric reads.
set -euo pipefail
root=$1; target=$2
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
args=(); pkgs=()
while read -r pkg res; do args+=(-S "$res"); pkgs+=("$pkg"); done < "$root/libs/target/aars/packages.txt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# API 29 has no android:lStar: the libraries' code reads the index of their own lStar in its place.
grep -rl 'ColorStateListItem_lStar' "$gen" | xargs -r sed -i -E \
  's/^( *public static (final )?int ColorStateListItem_lStar *= *([0-9]+);)/\1\n    public static final int ColorStateListItem_android_lStar = \3;/'
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=ru.obmeto.mocklocations
PROPS
