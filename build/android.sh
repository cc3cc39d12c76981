#!/usr/bin/env bash
# Does the Android build's part for Maven (run by maven-antrun in generate-sources): unpacks the AARs
# that maven-dependency-plugin copied to target/aars-main and target/aars-test (their classes into
# target/classes or target/test-classes), builds the resource table with aapt into target/resources.ap_
# (the manifest and src/main/res with every AAR's res), and compiles the libraries' R classes.
# The app's own R.java stays hand-kept in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/aars-$kind/*.aar; do
    [ $kind = test ] && [ -f $t/aars-main/$(basename "$a") ] && continue
    d=$t/aar/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
    done
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
gen=$t/generated-sources/aapt
rm -rf $gen && mkdir -p $gen $t/assets
# aapt v1 knows the attributes of API 29 only: the two newer ones are left out of the table's copy
sed -e '/android:localeConfig=/d' -e 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
rm -f $gen/eu/galrofen/rodnya/R.java
javac -nowarn -d $t/classes $(find $gen -name R.java)
