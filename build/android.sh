#!/usr/bin/env bash
# Does what Android's Gradle plugin would, for Maven (run by exec-maven-plugin): unpacks the AARs that Maven
# fetched into target/classes, makes R with Debian's aapt, tells Robolectric where the resources are, and
# readies the synthetic-views compiler plugin for kotlin-maven-plugin.
set -euo pipefail
shopt -s nullglob
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/classes $T/gen $T/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -q -o "$jar" -d $T/classes; done
    if [ -d "$d/res" ]; then
        # aapt 1 rejects the aapt2-only <id name="x"/>.
        grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g' || true
        res+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/gen -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
echo "android_resource_apk=$(realpath $T/app.ap_)" > $T/test-classes/com/android/tools/test_config.properties
java -cp $T/tools/asm.jar:$T/tools/asm-commons.jar build/Relocate.java \
    $T/tools/kotlin-android-extensions.jar $T/tools/android-extensions-relocated.jar
