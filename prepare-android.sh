#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries that copy-dependencies laid under
# target/aar, puts their classes beside the app's (main) or the tests' (test), and has aapt make
# R.java for the app and each AAR, and the resource package that Robolectric loads.
set -euo pipefail
framework_res=$1
res=(-S src/main/res)
packages=()
for scope in main test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    [ -d "target/aar/$scope" ] || continue
    for aar in $(find "target/aar/$scope" -name '*.aar' | sort); do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -A src/main/assets -J target/generated-sources/r -F target/vixt.ap_ \
    --extra-packages "$extra" "${res[@]}"
