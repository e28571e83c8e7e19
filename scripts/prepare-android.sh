#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the support AARs' classes on the class path, makes R and
# target/resources.ap_ with Debian's aapt, and builds the LameUtil JNI library over libmp3lame.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
java_home=$1
target=$root/target

unpack() { # unpack <aar folder> <classes folder>
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && "$java_home/bin/jar" xf "$aar")
        for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$lib" ]; then (cd "$2" && "$java_home/bin/jar" xf "$lib"); fi
        done
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target"/aar/main/*/AndroidManifest.xml | paste -sd:)
mkdir -p "$target/generated-sources/r"
res=()
for aar in design appcompat-v7 recyclerview-v7 transition; do
    res+=(-S "$target/aar/main/$aar/res")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/jni"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    "$root"/src/main/jni/*.c -o "$target/jni/libLameUtil.so" -lmp3lame
