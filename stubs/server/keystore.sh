#!/bin/sh
# Stand-in for the app's update server (which cannot be had here; UpdateServer.java, run as its
# own process): makes its self-signed certificate for updates.example. Usage: keystore.sh <outdir>.
# Writes <outdir>/server.p12 (for UpdateServer.java), server.crt (PEM) and truststore.p12 (that
# certificate only, for the app's JVM: -Djavax.net.ssl.trustStore); passwords changeit.
# Skips what is already there.
set -e
d=$1; mkdir -p "$d"
[ -f "$d/server.p12" ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=updates.example -ext san=dns:updates.example -storetype PKCS12 \
  -keystore "$d/server.p12" -storepass changeit -keypass changeit
[ -f "$d/server.crt" ] || keytool -exportcert -rfc -alias server -keystore "$d/server.p12" \
  -storepass changeit -file "$d/server.crt"
[ -f "$d/truststore.p12" ] || keytool -importcert -noprompt -alias updates.example -file "$d/server.crt" \
  -storetype PKCS12 -keystore "$d/truststore.p12" -storepass changeit
