#!/usr/bin/env bash
# Run by Maven in generate-sources, after dependency:copy has put the AARs in target/aar. Each AAR
# is a zip: its classes.jar goes into target/classes (test AARs: target/test-classes), and its res
# joins the app's. Debian's aapt (v1, framework of API 29) then links them into
# target/resources.ap_, which Robolectric loads, and writes R for the app and each AAR package.
set -eu
cd "$(dirname "$0")/../../target"
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
for aar in aar/*/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=classes && [[ $aar == aar/test/* ]] && classes=test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [[ $aar == aar/test/* ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/>, the AAPT2 short form some AARs use.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework" \
  -S ../src/main/res "${res[@]}" -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
