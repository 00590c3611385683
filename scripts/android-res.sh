#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes in target/classes, and runs Debian's aapt over the app's and
# the libraries' resources. It writes R for pt.beware.buscore, pt.beware.surveys and every library
# package with resources, the resource package target/resources.ap_, and the file through which
# Robolectric finds them; then the same for the regions flavor (target/resources-regions.ap_).
# Usage: android-res.sh <framework-res.apk>
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/r-regions" "$target/test-classes/com/android/tools"
res_args=()
packages="pt.beware.surveys"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  # status 11: a jar that holds nothing but META-INF
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
  # ActionBarSherlock's attributes clash with appcompat's; only its classes are needed (the sherlock copy)
  [ "$name" = com.actionbarsherlock.actionbarsherlock ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"

# The regions flavor: src/regions/res overlays the main resources (the first -S wins) into its own
# package. It only gives other values to existing names, so its ids must be the main build's (the
# compiled R constants serve both): its R files must equal the main ones.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/regions/res -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/r-regions" -F "$target/resources-regions.ap_" \
  --extra-packages "$packages"
diff -r "$target/generated-sources/r" "$target/r-regions" >/dev/null \
  || { echo "src/regions/res changes resource ids: it may only override existing names" >&2; exit 1; }

# Robolectric reads test_config.properties; RegionsRunner (the regions tests' runner) reads the other
config() {
  echo "android_resource_apk=$root/$target/$1"
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_custom_package=pt.beware.buscore"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$root/src/main/assets"; fi
}
root=$(pwd)
config resources.ap_ > "$target/test-classes/com/android/tools/test_config.properties"
config resources-regions.ap_ > "$target/test-classes/com/android/tools/test_config-regions.properties"
