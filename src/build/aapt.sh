#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# on the class path, compiles the app's res and assets with each AAR's res through Debian's aapt,
# writes R.java for the app and for each library package, the resource package, and Robolectric's
# test_config.properties.
# Usage: aapt.sh <build dir>
set -euo pipefail
out="$1"
aars="$out/aars"
gen="$out/generated-sources/r"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"

while IFS= read -r aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$aar")
done < <(find "$aars" -name '*.aar')

res=(-S src/main/res)
pkgs=()
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out/classes" && jar xf "$jar")
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
    fi
done < <(find "$aars" -name AndroidManifest.xml | sort)

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_merged_assets=src/main/assets
android_resource_apk=${out#$PWD/}/resources.ap_
android_custom_package=com.pelrabex.apps.proplayer
PROPS
