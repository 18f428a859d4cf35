#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the AARs (and androidx jars) that pom.xml fetched into
# target/classes (target/test-classes for the test ones), then packages the app's and the AARs'
# resources with Debian's aapt into target/app.apk, the apk that Robolectric reads, and compiles the
# libraries' R classes. The app's own R is src/main/java/.../R.java; public.xml keeps its ids.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/gen && mkdir -p $T/aar $T/gen $T/classes $T/test-classes
res=() pkgs=()
for f in $T/libs/* $T/test-libs/*; do
  out=$T/classes && [[ $f == $T/test-libs/* ]] && out=$T/test-classes
  case $f in
    *.jar) unzip -qo "$f" -d $out;;
    *.aar)
      d=$T/aar/$(basename "$f" .aar) && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d $out; done
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
      fi
      [ -s "$d/R.txt" ] && pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2));;
  esac
done
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $T/gen -F $T/app.apk
rm $T/gen/us/renvonex/templatedtexts/R.java
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
