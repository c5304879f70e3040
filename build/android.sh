#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/, puts their classes on the
# class path, makes R for the app and each library with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the app.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target=$top/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, folder, class output
    mkdir -p "$2"
    unzip -qqo "$1" classes.jar 'res/*' AndroidManifest.xml -d "$2" 2>/dev/null || [ $? -eq 11 ]
    if [ -f "$2/classes.jar" ]; then
        unzip -qqo "$2/classes.jar" -x 'META-INF/*' -d "$3" 2>/dev/null || [ $? -eq 11 ]
    fi
}

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unpack "$aar" "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    unpack "$aar" "$target/test-aar/$(basename "$aar" .aar)" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" -A "$top/src/main/assets" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.obrevan.flashlight
PROPS
