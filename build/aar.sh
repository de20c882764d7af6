#!/usr/bin/env bash
# Puts the AARs that maven-dependency-plugin copied to work: each one's classes.jar is unzipped
# into target/classes (main scope) or target/test-classes (test scope only), and Debian's aapt
# links the main AARs' resources with the manifest into R sources and a resource APK that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
export LC_ALL=C
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in $(ls "$target"/aar/main/*.aar | sort); do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$work/$name"
    [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$target/classes"
    if [ -d "$work/$name/res" ]; then
        # aapt v1 against this framework knows neither android:lStar nor <id name="x"/>.
        grep -rl 'android:lStar' "$work/$name/res" | xargs -r sed -i '/android:lStar/d' || true
        grep -rl '<id name=' "$work/$name/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        res_args+=(-S "$work/$name/res")
    fi
    if [ -s "$work/$name/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
    fi
done

for aar in $(ls "$target"/aar/test/*.aar | sort); do
    name=$(basename "$aar" .aar)
    [ -f "$target/aar/main/$name.aar" ] && continue
    unzip -q -o "$aar" -d "$work/$name"
    [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/ybmediax.ap_"
