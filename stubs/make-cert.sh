#!/usr/bin/env bash
# Replacement for the app's backend, which can't be had: makes the self-signed certificate of
# StubServer's HTTPS side (CN and SAN speedcam.example) with keytool. Run from the project root.
# Writes target/server.jks (key pair, alias server, password changeit), target/truststore.jks (the
# certificate only, password changeit) and target/server.pem (the certificate, for curl --cacert).
# Idempotent: an existing key pair is kept; missing derived files are remade from it.
set -euo pipefail
mkdir -p target
KS=target/server.jks TS=target/truststore.jks PEM=target/server.pem PASS=changeit
if [ ! -s "$KS" ]; then
  rm -f "$TS" "$PEM"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 \
    -dname "CN=speedcam.example" -ext SAN=dns:speedcam.example \
    -keystore "$KS" -storetype JKS -storepass "$PASS" -keypass "$PASS" -noprompt
fi
if [ ! -s "$PEM" ]; then
  keytool -exportcert -rfc -alias server -keystore "$KS" -storepass "$PASS" -file "$PEM"
fi
if [ ! -s "$TS" ]; then
  keytool -importcert -noprompt -alias server -file "$PEM" \
    -keystore "$TS" -storetype JKS -storepass "$PASS"
fi
