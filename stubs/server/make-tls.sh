#!/usr/bin/env bash
# Replacement server (stubs/server): makes its TLS key material at build time (pom.xml,
# generate-test-resources): one key pair whose certificate covers every host name in
# stubs/server/hosts (server.p12, read by ReplacementServer) and a trust store holding that
# certificate (truststore.p12, given to the test JVM as javax.net.ssl.trustStore).
# Usage: make-tls.sh <keytool> <output dir> <password>
set -euo pipefail
keytool=$1 dir=$2 pass=$3
[ -s "$dir/server.p12" ] && [ -s "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.crt" "$dir/truststore.p12"
names=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i}')
"$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat.example \
    -ext "SAN=$names" -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass"
"$keytool" -exportcert -alias server -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" \
    -file "$dir/server.crt"
"$keytool" -importcert -noprompt -alias server -storetype PKCS12 -keystore "$dir/truststore.p12" \
    -storepass "$pass" -file "$dir/server.crt"
