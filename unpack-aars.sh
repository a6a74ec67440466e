#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that maven-dependency-plugin copied to
# target/aars on the classpath (androidx.test's, which Robolectric brings, on the test classpath only),
# and has aapt make R and the resource apk that Robolectric reads from the app's and the AARs' resources.
set -e
cd "$(dirname "$0")"
res=() packages=()
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $dir in */androidx.test*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/lannotix.ap_
