#!/usr/bin/env bash
# Run by the pom at generate-sources. Unpacks the aars that maven-dependency-plugin copied to
# target/aar (their classes into target/classes or target/test-classes), then packages the app's
# and the aars' resources with Debian's aapt into target/resources.ap_, writing every R class
# to target/generated-sources/r and the config Robolectric reads to find them.
set -euo pipefail
T=target
FONTS=/usr/share/fonts/truetype/dejavu
X=$T/aar/unpacked

# 1. classes of each aar, once
if [ ! -f $X/.done ]; then
    rm -rf $X && mkdir -p $X $T/classes $T/test-classes
    for scope in main test; do
        out=$T/classes; [ $scope = test ] && out=$T/test-classes
        for aar in $T/aar/$scope/*.aar; do
            d=$X/$scope/$(basename "$aar" .aar)
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d $out
            done
        done
    done
    touch $X/.done
fi

# 2. resources: the app's (with the fonts copied in), then each aar's, mended where aapt v1 fails
R=$T/res
rm -rf $R && mkdir -p $R
cp -r src/main/res $R/app
cp $FONTS/DejaVuSans.ttf $R/app/font/jakarta_regular.ttf
for face in semibold bold extrabold; do cp $FONTS/DejaVuSans-Bold.ttf $R/app/font/jakarta_$face.ttf; done
dirs=(-S $R/app)
pkgs=()
for d in $X/*/*/; do
    name=$(basename "$d")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    cp -r "$d/res" $R/$name
    dirs+=(-S $R/$name)
done
find $R -path "$R/app" -prune -o -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/name="android:clipToOutline"/d' \
    -e 's#@android:dimen/system_app_widget_background_radius#16dp#g' \
    -e 's#@android:color/system_[a-z0-9_]+#\#FF808080#g' \
    -e '/<attr name="android:lStar"\/>/d'

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${dirs[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R.java is hand-written in src/main/java (aapt honoured its ids through public.xml).
rm $T/generated-sources/r/dev/gonzalo/weatherwidget/R.java
# core still reads the android:lStar index that was dropped above: give it lStar's.
sed -i -E 's/(public static int ColorStateListItem_lStar = ([0-9]+);)/\1\n        public static int ColorStateListItem_android_lStar = \2;/' \
    $T/generated-sources/r/androidx/core/R.java

# 3. where Robolectric finds the manifest and the packaged resources
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=dev.gonzalo.weatherwidget
PROPS
