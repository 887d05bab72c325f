#!/bin/bash
# Part of the build (Maven runs it in generate-sources, from the project's folder). Maven puts no
# AAR on a class path: this unpacks each AAR that the dependency plugin copied to target/aars,
# puts its classes in target/classes (androidx.test's, which Robolectric needs, in
# target/test-classes), then has aapt make R for com.jalvizo and for each AAR's package, and the
# resource apk that Robolectric reads.
set -e
out=target
res=()
pkgs=()
for aar in $(find $out/aars -name '*.aar' | sort); do
    dir=$out/unpacked/${aar#$out/aars/}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        $out/aars/androidx/*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    mkdir -p $classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done

mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $out/generated-sources/r -F $out/resources.apk

mkdir -p $out/test-classes/com/android/tools
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.jalvizo
PROPERTIES
