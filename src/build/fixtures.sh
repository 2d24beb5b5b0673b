#!/usr/bin/env bash
# Files the start and the tests use, made at build time under target/fixtures:
#  - sign.jks / sign.der : the release signing key and its certificate (the installed app's stand-in signing info names it)
#  - release.apk         : the update the replacement server offers: com.bravovo.cloud 6 / "0.1.5", v1-signed with sign.jks
#  - tls.p12 / trust.p12 : the replacement server's TLS key for 127.0.0.1, and a trust store holding only its certificate
set -euo pipefail
target=$1 out=$1/fixtures fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$out/trust.p12" ] && [ -f "$out/release.apk" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
for t in keytool aapt zipalign apksigner; do command -v $t >/dev/null || { echo "fixtures.sh: $t missing (apt-get install aapt zipalign apksigner)" >&2; exit 1; }; done
kt() { keytool -genkeypair -noprompt -storetype PKCS12 -storepass changeit -keypass changeit -keyalg RSA -keysize 2048 -validity 3650 "$@" >/dev/null 2>&1; }
kt -keystore "$out/sign.jks" -alias sign -dname "CN=Bravovo Release"
keytool -exportcert -keystore "$out/sign.jks" -storepass changeit -alias sign -file "$out/sign.der" >/dev/null 2>&1
cat > "$out/AndroidManifest.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.bravovo.cloud" android:versionCode="6" android:versionName="0.1.5">
    <uses-sdk android:minSdkVersion="29" android:targetSdkVersion="29" />
    <application android:hasCode="false" android:label="Bravovo" />
</manifest>
XML
aapt package -f -M "$out/AndroidManifest.xml" -I "$fw" -F "$out/unsigned.apk"
zipalign -f 4 "$out/unsigned.apk" "$out/aligned.apk"
# v1 (JAR) signature only: the kind whose certificates the package manager stand-in reads with the JDK
apksigner sign --ks "$out/sign.jks" --ks-pass pass:changeit --ks-key-alias sign --min-sdk-version 23 \
  --v1-signing-enabled true --v2-signing-enabled false --v3-signing-enabled false --v4-signing-enabled false \
  --out "$out/release.apk" "$out/aligned.apk"
rm -f "$out"/*.idsig "$out/unsigned.apk" "$out/aligned.apk" "$out/AndroidManifest.xml"
kt -keystore "$out/tls.p12" -alias tls -dname "CN=localhost" -ext "SAN=ip:127.0.0.1,dns:localhost"
keytool -exportcert -keystore "$out/tls.p12" -storepass changeit -alias tls -file "$out/tls.der" >/dev/null 2>&1
keytool -importcert -noprompt -storetype PKCS12 -keystore "$out/trust.p12" -storepass changeit -alias tls -file "$out/tls.der" >/dev/null 2>&1
echo "fixtures.sh: $(ls "$out" | paste -sd' ' -)"
