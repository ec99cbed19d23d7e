#!/bin/sh
# Makes the Android parts the plain Maven build lacks: unpacks the AAR dependencies onto the class
# path, compiles the app's and the libraries' resources with aapt, keeping R.java's ids, and builds
# the stand-in native library from stubs/.
set -e
cd target
rm -rf aar res-ids generated-sources/r && mkdir -p aar classes res-ids/values generated-sources/r native
res="" pkgs=""
for f in aar-files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "aar/$n"
  [ -f "aar/$n/classes.jar" ] && unzip -q -o "aar/$n/classes.jar" -d classes
  for j in aar/$n/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d classes; done
  if [ -d "aar/$n/res" ]; then
    # aapt knows ids in values files only in their older form
    find "aar/$n/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S aar/$n/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)"
done
# R.java's ids stay: every resource it names that res/ holds is made public under its id
# (a style's R name stands for its dotted resource name)
awk -v res=../src/main/res '
  /static final class/ { type = $5 }
  /public static int/ { name = $4; id = $6; sub(/;/, "", id)
    if (type == "id") { print "<item type=\"id\" name=\"" name "\"/>"; print "<public type=\"id\" name=\"" name "\" id=\"" sprintf("0x%x", id) "\"/>"; next }
    if (type == "style") gsub(/_/, ".", name)
    cmd = "grep -qs \"name=\\\"" name "\\\"\" " res "/values/*.xml || ls " res "/" type "*/" name ".* >/dev/null 2>&1"
    if (system(cmd) == 0) print "<public type=\"" type "\" name=\"" name "\" id=\"" sprintf("0x%x", id) "\"/>" }
  BEGIN { print "<resources>" } END { print "</resources>" }' ../src/main/java/com/pelvavex/R.java > res-ids/values/public.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res -S res-ids $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
# the app's own R is the one in src
rm generated-sources/r/com/pelvavex/R.java
# the stand-in for the native library blackcore
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o native/libblackcore.so ../stubs/blackcore.c
# the certificate of the local HTTPS stand-ins, for the HTTPS host names in stubs/hosts, and a
# trust store holding it; made again whenever the list of names changes
san=dns:newsletter.example,dns:api.themoviedb.org,dns:image.tmdb.org,dns:localhost,ip:127.0.0.1
if [ "$(cat stubs-san 2>/dev/null)" != "$san" ]; then
  rm -f stubs-tls.p12 stubs-trust.p12 stubs.cer
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -storetype PKCS12 \
    -ext SAN=$san -keystore stubs-tls.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stubs -keystore stubs-tls.p12 -storepass changeit -file stubs.cer
  keytool -importcert -noprompt -alias stubs -file stubs.cer -storetype PKCS12 -keystore stubs-trust.p12 -storepass changeit
  echo "$san" > stubs-san
fi
