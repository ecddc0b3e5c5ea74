#!/bin/sh
# Stand-in for the outside hosts' certificates: one self-signed key pair in target/stubs.jks (password changeit)
# naming every host stubs/hosts maps to this machine, served by stubs/server/StandInServer.java on port 443 and
# trusted by the app's JVM through -Djavax.net.ssl.trustStore=target/stubs.jks. Run from the project root;
# does nothing if the file exists.
set -e
cd "$(dirname "$0")/.."
[ -f target/stubs.jks ] && exit 0
mkdir -p target
SAN=$(grep -v '^#' stubs/hosts | awk '$2 != "" && $2 != "localhost" {printf "%sdns:%s", sep, $2; sep=","}')
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in servers" \
	-ext "SAN=$SAN,ip:127.0.0.1" -keystore target/stubs.jks -storepass changeit -keypass changeit
