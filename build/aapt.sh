set -e
t=${1:-target}; rm -rf $t/aar-u $t/aar-all; mkdir -p $t/aar-u $t/aar-all $t/generated-sources/r $t/test-classes/com/android/tools
res=""; pk=""
for f in $t/aar/*.aar; do n=$(basename $f .aar); mkdir -p $t/aar-u/$n; (cd $t/aar-u/$n && jar xf ../../aar/$n.aar)
  [ -f $t/aar-u/$n/classes.jar ] && (cd $t/aar-all && jar xf ../aar-u/$n/classes.jar)
  if [ -d $t/aar-u/$n/res ]; then res="$res -S $t/aar-u/$n/res"; pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-u/$n/AndroidManifest.xml)"; fi
done
jar cf $t/aar-classes.jar -C $t/aar-all .
aapt package -f -m --auto-add-overlay --extra-packages ${pk#:} -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.melbetro.saferi\n' $PWD/src/main/AndroidManifest.xml $(cd $t && pwd)/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
