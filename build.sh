# Run by Maven (generate-sources) under sh -e: unpacks the AARs that Maven downloaded, links the app's
# resources with Debian's aapt into R.java and target/resources.ap_, and points Robolectric at them.
t=$PWD/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res="" pkgs=""
# unpack AAR CLASSES_DIR: its classes.jar and libs/*.jar go into CLASSES_DIR
unpack() {
  d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
for a in $(tr ':' ' ' < "$t/aars.txt"); do
  unpack "$a" "$t/classes"
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
for a in $(tr ':' ' ' < "$t/test-aars.txt"); do unpack "$a" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garmelio.truck
END
