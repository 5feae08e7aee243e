#!/usr/bin/env bash
# Run by Maven (generate-sources). Does what the Android Gradle plugin would do for this build:
#  1. unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes
#     (main) or target/test-classes (test only: those not also in main), their res/ and manifests
#     stay under target/aars;
#  2. links the app's and the libraries' resources with Debian's aapt into target/resources.ap_,
#     writing the libraries' R classes to target/generated-sources/r;
#  3. checks that the compiled ids match the shipped R.java, whose ids are pinned by public.xml;
#  4. writes the config through which Robolectric finds the manifest and the compiled resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
framework=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}

# $1: folder of .aar files, $2: where their classes go.
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != "$t/aar-files/main" ] && [ -e "$t/aar-files/main/$(basename "$aar")" ] && continue
        local dir=$t/aars/$(basename "$aar" .aar)
        # An AAR unpacked by an earlier build is kept, so a rebuild does not redo the work.
        [ -f "$dir/.done" ] && [ "$dir/.done" -nt "$aar" ] && continue
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -q -o "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
                'META-INF/*.EC' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
        done
        touch "$dir/.done"
    done
}
unpack "$t/aar-files/main" "$t/classes"
unpack "$t/aar-files/test" "$t/test-classes"

# aapt v1 reads API 29's framework, so the library resources are filtered on a copy:
# aapt2's <id name=".."/> shorthand becomes an item, values-v30+ folders and android:lStar go.
rm -rf "$t/aapt" && mkdir -p "$t/aapt/res"
res_args=() pkgs=()
for dir in "$t"/aars/*/; do
    name=$(basename "$dir")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # Only a library that has resources (a non-empty R.txt) gets an R class.
    [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$dir/res" ] || continue
    copy=$t/aapt/res/$name
    cp -r "$dir/res" "$copy"
    find "$copy" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
    find "$copy" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res_args+=(-S "$copy")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.dorronex.water' | paste -sd: -)

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/resources.ap_"

# The app's own R is the shipped src/main/java/com/dorronex/water/R.java: aapt's copy is only
# checked against it and then dropped.
generated=$t/generated-sources/r/com/dorronex/water/R.java
while read -r type field id; do
    got=$(awk -v type="$type" -v field="$field" '
        $0 ~ "class " type " " { inside = 1 }
        inside && $0 ~ " " field "=" { sub(/.*=/, ""); sub(/;.*/, ""); print; exit }' "$generated")
    if [ "$((got))" != "$id" ]; then
        echo "android-res.sh: R.$type.$field is $got in the compiled resources, $id in R.java" >&2
        exit 1
    fi
done < <(awk '/class [a-z]+ /{ type = $5 } /public static int/{ sub(/;/, ""); print type, $4, $6 }' \
    "$base/src/main/java/com/dorronex/water/R.java")
rm "$generated"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dorronex.water
EOF
