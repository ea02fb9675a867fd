#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: puts each AAR's classes.jar on the class path, makes
# com.facebook.react.R from react-android's R.txt, and com.zaltano.R and resources.ap_ with aapt.
set -e
mkdir -p classes test-classes generated-sources/r/com/facebook/react
for scope in main test; do
    out=classes
    [ $scope = test ] && out=test-classes
    for a in aar/$scope/*.aar; do
        unzip -p "$a" classes.jar > aar/classes.jar
        unzip -qo aar/classes.jar -d $out
    done
done
unzip -p aar/main/react-android-*.aar R.txt | awk '
    BEGIN { print "package com.facebook.react;\npublic final class R {" }
    $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
    { value = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value); print "public static " $1 " " $3 " = " value ";" }
    END { print "}}" }' > generated-sources/r/com/facebook/react/R.java
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
