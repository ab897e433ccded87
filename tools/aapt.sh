#!/usr/bin/env bash
# Compiles the unpacked AARs' resources and src/main/res with aapt2, links them against the
# framework (with src/main/assets, when there is one), writes R.java for the app and each library, and puts each AAR's classes.jar on the
# class path (target/classes). Called by the build (maven-antrun-plugin) with the build folder.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
compiled=$target/aapt
rm -rf "$compiled" "$target/generated-sources/r"
mkdir -p "$compiled" "$target/generated-sources/r" "$target/classes"
libs=()
packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 1 ]  # 1: warnings only, e.g. an empty classes.jar
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$compiled/$name.zip"
    libs+=(-R "$compiled/$name.zip")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
aapt2 compile --dir "$base/src/main/res" -o "$compiled/app.zip"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link --auto-add-overlay --manifest "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${libs[@]}" -R "$compiled/app.zip" --extra-packages "$extra" \
  "${assets[@]}" --java "$target/generated-sources/r" -o "$target/resources.ap_"
