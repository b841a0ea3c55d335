#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, links the app's resources and theirs with
# Debian's aapt into target/resources.ap_, and writes the R classes of the AAR packages (the app's
# own R.java stays as it is). Robolectric finds the apk through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/generated-sources/aapt $t/classes $t/test-classes/com/android/tools
res=()
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt1 reads <item type="id" name=…/>, not <id name=…/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/aapt --custom-package "${pkgs[0]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=world.florenda.app
END
