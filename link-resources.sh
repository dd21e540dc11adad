#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies left in target/aar and
# target/aar-test, then links their resources and the app's with Debian's aapt2 into target/app.ap_
# and R.java files under target/generated-sources/r.
set -e
t=target
rm -rf $t/flat $t/generated-sources/r
mkdir -p $t/flat $t/classes $t/test-classes $t/generated-sources/r
packages=
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
    if [ -s "$dir/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
# AARs that only the tests bring (androidx.test:monitor) go on the test class path alone.
for aar in $t/aar-test/*.aar; do
    if [ ! -f "$t/aar/$(basename "$aar")" ]; then
        unzip -p "$aar" classes.jar > $t/test.jar && unzip -qo $t/test.jar -d $t/test-classes
    fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
overlays=()
for f in $t/flat/*.zip; do [ "$f" != $t/flat/app.zip ] && overlays+=(-R "$f"); done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R $t/flat/app.zip -o $t/app.ap_ \
    --java $t/generated-sources/r --extra-packages "${packages#:}"
