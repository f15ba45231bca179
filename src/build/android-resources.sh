#!/usr/bin/env bash
# Compiles the app's resources with the libraries' (AAR) resources into R.java and resources.ap_
# with Debian's aapt, and puts the AARs' classes where javac and surefire see them.
# Usage: android-resources.sh <basedir> <build-directory>
set -eu
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

# Unpacks one AAR into target/aar/<name> and patches its resources for aapt v1.
unpack() {
    local aar=$1 classes_dir=$2 name dir
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qq -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt2-only syntax: <id name="x"/> in values, android: attrs with a format, forward @id refs.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
                -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
        fi
    fi
    mkdir -p "$classes_dir"
    if [ -f "$dir/classes.jar" ]; then
        (cd "$classes_dir" && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*')
    fi
    if [ -d "$dir/libs" ]; then
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes_dir" && unzip -qq -o "$jar" -x 'META-INF/*')
        done
    fi
    return 0
}

main_aars=()
for aar in "$target"/aar-files/*.aar; do
    [ -f "$aar" ] || continue
    main_aars+=("$aar")
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aar-test-files/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$target/aar-files/$(basename "$aar")" ] && continue
    unpack "$aar" "$target/test-classes"
done

stamp=$target/resources.ap_
newer=$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$target/aar-files" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$newer" ] && [ -d "$target/generated-sources/r" ]; then
    echo "android resources up to date"
    exit 0
fi

res_args=(-S "$base/src/main/res")
packages=()
for aar in "${main_aars[@]}"; do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$stamp"
