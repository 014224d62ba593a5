#!/bin/bash
# Run by the pom (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes and links their resources with the app's by aapt 1 into the resource
# apk that Robolectric reads. The app's own R stays the committed R.java.
set -eu
cd "$(dirname "$0")"
t=target; gen=$t/generated-sources/r
rm -rf $t/aar-x $gen; mkdir -p $t/classes $gen
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    # aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S $d/res)
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $t/schattennetzbrowser.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -rf $gen/de
