#!/usr/bin/env bash
# Starts stubs/StubServer.java (the auth, upload and MDS stand-ins) in the background on ports 80
# and 443 of this machine, with a self-signed certificate for the https names. Idempotent.
set -e
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/stub.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.auth-server.example" -ext "SAN=dns:www.auth-server.example,dns:www.hydrology-app.example,dns:www.upload-host.example" \
        -keystore run/stub.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if up; then echo "stub servers already running"; exit 0; fi
# The MDS account is the app's default one.
value() { sed -n "s:.*name=\"$1\">\(.*\)</string>.*:\1:p" ../src/main/res/values/strings.xml; }
nohup java StubServer.java run "$(value app_username)" "$(value app_password)" > run/stub.log 2>&1 &
echo $! > run/stub.pid
for i in $(seq 1 120); do
    if up; then echo "stub servers up (log: stubs/run/stub.log)"; exit 0; fi
    sleep 0.5
done
echo "stub servers did not start:"; cat run/stub.log; exit 1
