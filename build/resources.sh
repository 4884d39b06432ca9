#!/usr/bin/env bash
# Links src/main/res with the AARs' resources through Debian's aapt (R classes and resources.ap_),
# puts the AARs' classes on the class path and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
aars=target/aars
# copy-dependencies puts each AAR under its repository path, so equal file names from two groups
# both stay; each is unpacked beside itself.
find "$aars" -name '*.aar' | while IFS= read -r aar; do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
mkdir -p target/classes target/generated-sources/r target/test-config/com/android/tools
res_args=()
packages=()
while IFS= read -r manifest; do
    dir=$(dirname "$manifest")
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done < <(find "$aars" -name AndroidManifest.xml | sort)
find "$aars" \( -name classes.jar -o -path '*/libs/*.jar' \) | while IFS= read -r jar; do
    unzip -qo "$jar" -d target/classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$extra" \
    -F target/resources.ap_
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.server.auditor.ssh.client
PROPS
