#!/bin/sh
# Makes the TLS key pair of the backend stand-in (stubs/backend) for every host name in stubs/backend/hosts:
# <out>/server.p12 (the server's key and certificate) and <out>/truststore.p12 (the certificate alone, for
# -Djavax.net.ssl.trustStore). Password of both: changeit. Usage: make-cert.sh [out dir, default target/backend-stub]
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/backend-stub}
mkdir -p "$out"
if [ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$here/hosts" ]; then exit 0; fi
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' "$here/hosts")
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=service.example" \
  -ext "san=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$out/server.p12" -storepass changeit -rfc -file "$out/server.crt"
keytool -importcert -noprompt -alias backend -file "$out/server.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
