#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs that maven-dependency-plugin copied to aar/, puts their
# classes in android-classes/, and has aapt make R (for the app and each AAR's package) and
# resources.ap_, the resource package that Robolectric loads.
set -e
rm -rf aar-x android-classes r-src
mkdir -p aar-x android-classes r-src
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../$aar")
    [ -f "$dir/classes.jar" ] && (cd android-classes && jar xf "../$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r-src -F resources.ap_
javac -nowarn -d android-classes $(find r-src -name '*.java')
