#!/usr/bin/env bash
# Run by Maven (pom.xml) after it has copied the AARs into target/aar/main and target/aar/test.
# Unpacks each AAR: its classes go onto the main or test class path, its resources beside the
# app's into Debian's aapt, which writes R for the app and for every library that reads its own R,
# and the resource apk. Last, it tells Robolectric where the manifest and that apk are.
set -euo pipefail
framework=$1
t=$PWD/target
manifest=$PWD/src/main/AndroidManifest.xml
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar/unpacked"
res=(-S src/main/res)
packages=()
for kind in main test; do
    dest=$t/classes
    [ $kind = test ] && dest=$t/test-classes
    for aar in "$t/aar/$kind"/*.aar; do
        name=$(basename "$aar" .aar)
        [ $kind = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
        dir=$t/aar/unpacked/$name
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'; fi
            done
            # aapt v1 refuses three forms that these AARs use; their copies are rewritten.
            if [ -d "$dir/res" ]; then
                find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
                    -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' \
                    -e 's|<attr name="android:\([^"]*\)" format="[^"]*"|<attr name="android:\1"|g' {} +
                find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|="@id/|="@+id/|g' {} +
            fi
        fi
        if [ -s "$dir/R.txt" ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res[@]}" -I "$framework" \
    -J "$t/generated-sources/r" -F "$t/resources.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$manifest
android_resource_apk=$t/resources.apk
android_custom_package=pl.lorriro.plant
END
