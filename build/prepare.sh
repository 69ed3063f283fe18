#!/usr/bin/env bash
# Makes what the Android Gradle plugin would: unpacks the AARs (classes onto the class path, res for aapt),
# generates R and the resource table with Debian's aapt, the AIDL interfaces with Debian's aidl, and
# Robolectric's test_config.properties. Run by Maven at generate-sources, from the project root.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/aidl"

res_args=()
packages=()
for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest="$T/classes"
    [ -e "$T/aars/main/$name.aar" ] || dest="$T/test-classes"
    work="$T/aar-res/$name"
    mkdir -p "$work"
    unzip -qo "$aar" -d "$work"
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # Keep META-INF/*.kotlin_module (kotlinc needs it for top-level functions), drop the rest of META-INF.
        unzip -qo "$jar" -x 'META-INF/*' -d "$dest" 2>/dev/null || [ $? -eq 11 ]
        unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true
    done
    if [ -f "$work/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        # Debian's framework-res is API 29: drop newer resource folders and attributes it lacks.
        find "$work/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
        find "$work/res" -name '*.xml' -exec sed -i \
            -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$work/res")
    fi
done

[ -d src/main/res ] && res_args=(-S src/main/res "${res_args[@]}")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

find src/main/aidl -name '*.aidl' 2>/dev/null | while read -r f; do
    if grep -qE '^\s*(oneway\s+)?interface' "$f"; then
        aidl --lang=java -Isrc/main/aidl -o"$T/generated-sources/aidl" "$f"
    fi
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galdatix.wanderjoy
PROPS
