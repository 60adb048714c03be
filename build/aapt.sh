#!/usr/bin/env bash
# Makes R.java for the app and each library package, and the resource APK that Robolectric loads.
# Arguments: the folder to unpack the AARs in, the build folder, framework-res.apk.
set -euo pipefail
aars=$1 target=$2 framework=$3
for aar in "$target"/aar-files/*.aar; do
  dir="$aars/$(basename "$aar" .aar)"
  [ "$aar" -ot "$dir" ] || { rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; }
done
app=$(cd "$(dirname "$0")/.." && pwd)/src/main
res=() packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" \
  -A "$app/assets" -I "$framework" --auto-add-overlay --extra-packages "$extra" -F "$target/resources.ap_"
