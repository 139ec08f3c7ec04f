#!/usr/bin/env bash
# The Android part of the build that Maven has no plugin for. The AARs that Maven copied to
# target/aars have their classes unpacked onto the class paths, aapt links the app's and the AARs'
# resources and assets into the apk that Robolectric reads, and the library packages get their R
# classes. The app keeps its committed R.java, whose ids res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/../.."
base=$PWD target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/generated-sources/r"
resources=() packages=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  [[ $aar == */aars/test/* ]] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand of newer AARs.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${resources[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm -rf "$target/generated-sources/r/ru/tortaza/app"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=ru.tortaza.app
PROPERTIES
# The https certificate of the site API replacement in stubs/, and a trust store with it for tests.
if [ ! -f "$target/stub-trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -keystore "$target/stub-tls.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias stub -keystore "$target/stub-tls.p12" -storepass changeit \
    -file "$target/stub.cer" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$target/stub.cer" \
    -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
fi
