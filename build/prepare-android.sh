#!/usr/bin/env bash
# Puts the Android libraries (AARs copied to target/aar by maven-dependency-plugin) on the class
# path, makes R and the resource APK with Debian's aapt, and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar/x"
res_args=()
packages=()
unpack() { # aar, class output dir
    local x="$T/aar/x/$(basename "$1" .aar)"
    rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$1" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        res_args+=(-S "$x/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=fenverio.matchstars
PROPS

# The backend stand-in's self-signed certificate, also the trust store of the app's JVM.
if [ ! -f "$T/backend.p12" ] && [ -f stubs/hosts ]; then
    keytool -genkeypair -keystore "$T/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
        -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext "SAN=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' stubs/hosts | tr -s ' \n' ' ' | sed 's/ *$//; s/\([^ ]*\)/dns:\1/g; s/ /,/g'),ip:127.0.0.1" >/dev/null 2>&1
fi
