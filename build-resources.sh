#!/usr/bin/env bash
# Resource step, run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes in target/classes, links their resources and the app's
# with Debian's aapt2 at the ids R.java gives (src/main/stable-ids.txt), compiles the libraries'
# R classes and points Robolectric at the linked apk.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/r" && mkdir -p "$t/aar" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
zips=() packages=()
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
        zips+=("$d/res.zip")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir src/main/res -o "$t/r/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --stable-ids src/main/stable-ids.txt --auto-add-overlay --java "$t/r/java" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$t/app.ap_" "${zips[@]}" -R "$t/r/app.zip"
# The checked-in R.java is the app's R
rm "$t/r/java/com/example/whoisdad/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r/java" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.example.whoisdad
PROPS
