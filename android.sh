#!/usr/bin/env bash
# Run by Maven before compiling, in place of the Android build tools: puts the AARs' classes on the
# class path, links all resources and Capacitor's assets with aapt into target/resources.apk (with an
# R class for each library) for Robolectric, and makes the release that stubs/ReleaseServer.java serves.
set -e
cd target
cap=$PWD/../node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf res r && mkdir -p classes res r release test-classes/com/android/tools
args=() packages=com.getcapacitor.android
for file in aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  for jar in $aar/classes.jar $aar/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d classes; done
  [ -d $aar/res ] || continue
  cp -r $aar/res res/${aar#aar/}
  args+=(-S res/${aar#aar/})
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
done
# aapt (Android 10) knows no android:lStar and wants ids declared as items.
find res -name '*.xml' -path '*/values*' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -I $framework \
  -S ../src/main/res -S $cap/res "${args[@]}" -A $cap/assets --extra-packages $packages -m -J r -F resources.apk
# The app's own R is the committed one.
rm -r r/pl
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
END
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="pl.alnovo.zamykaczemordy" android:versionCode="2" />' > release/AndroidManifest.xml
aapt package -f -M release/AndroidManifest.xml -I $framework -A $cap/assets -0 js -F release/android.apk
jarsigner -keystore ../stubs/release-server.p12 -storepass changeit release/android.apk reader > /dev/null
echo "{\"packageId\": \"pl.alnovo.zamykaczemordy\", \"versionCode\": 2, \"minSdk\": 23, \"size\": $(stat -c %s release/android.apk), \"sha256\": \"$(sha256sum release/android.apk | cut -c 1-64)\"}" > release/app-release.json
