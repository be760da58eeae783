#!/usr/bin/env bash
# Compiles the app's and its AARs' Android resources with Debian's aapt (v1) and unpacks the AARs'
# classes, so that plain Maven can build and Robolectric can run the app.
#   in:  target/aars/*.aar (maven-dependency-plugin), src/main/res, src/main/AndroidManifest.xml
#   out: target/deps-classes (the AARs' classes and their R classes), copied into target/classes;
#        target/resources.ap_ (the resource apk Robolectric reads)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/android-resources.stamp
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml tools "$T/aars" -newer "$STAMP" -print -quit)" ]; then
    mkdir -p $T/classes && cp -a $T/deps-classes/. $T/classes/
    exit 0
fi
rm -rf $T/aar-x $T/deps-classes $T/r-gen
mkdir -p $T/aar-x $T/deps-classes $T/r-gen
packages=()
res_dirs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/deps-classes -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]; fi
    done
    pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$x/res" ]; then
        # aapt v1 lacks what API 31+ resources use; it reads ids only as <item type="id">. Glance's
        # layout-v31/-v33 use only API 29 attributes and hold layouts it selects on API 31+: kept.
        find "$x/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[1-9]|[4-9][0-9])(-.*)?' ! -name 'layout-*' -exec rm -rf {} +
        find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res_dirs+=(-S "$x/res")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.pelvevio.loitsio' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -J $T/r-gen -F $T/resources.ap_ --extra-packages "$extra" -S src/main/res "${res_dirs[@]}"
# The app keeps its own R.java (src/main/java), whose ids res/values/public.xml pins.
rm -f $T/r-gen/com/pelvevio/loitsio/R.java
find $T/r-gen -name R.java > $T/r-gen/sources.txt
javac -nowarn -encoding UTF-8 -d $T/deps-classes @$T/r-gen/sources.txt
mkdir -p $T/classes && cp -a $T/deps-classes/. $T/classes/
touch "$STAMP"
