#!/usr/bin/env bash
# Maven runs this: it packs all res and assets with aapt and unpacks the aars' classes.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
r=target/generated-sources/r
rm -rf target/aars target/assets $r
mkdir -p target/aars target/assets/public $r
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/aars/$(basename $aar .aar)
    unzip -qo $aar -d $dir
    unzip -qo $dir/classes.jar -d target/classes
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
    if [ -d $dir/res ]; then
        # This aapt predates <id name=".."/> and android:lStar (API 31).
        find $dir/res -path '*/values*' -type f -exec sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
            -e 's|"android:lStar"|"android_lStar" format="float"|' {} +
        res+=(-S $dir/res)
    fi
done
cp -r $cap/assets/. src/main/assets/. target/assets
cp stubs/index.html target/assets/public
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $r --extra-packages $packages -F target/resources.ap_
rm $r/kz/lorletia/app/R.java
