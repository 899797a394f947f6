#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs Capacitor from the npm lock file, puts the
# classes of the AARs and jars in target/aar into target/classes, and builds with Debian's aapt the
# resource APK and the R classes of Capacitor and the libraries. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/gen $t/lstar
mkdir -p $t/aar-x $t/gen $t/classes/com/android/tools $t/lstar/res/values

res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for jar in $t/aar/*.jar; do unzip -qo "$jar" -d $t/classes; done
for aar in $t/aar/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
  [ -d "$dir/res" ] || continue
  # aapt 1 wants <item type="id"> where the AARs write <id>.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
rm -f $t/classes/module-info.class # a jar's module-info would make javac read target/classes as that module

# framework-res.apk (API 29) lacks android:lStar (API 31), which androidx.core uses.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar/lstar.apk \
  --extra-packages "$packages" -J $t/gen -F $t/resources.ap_ 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
rm $t/gen/com/ixrilia/app/R.java

# Read by Robolectric from the class path.
cat > $t/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ixrilia.app
EOF
