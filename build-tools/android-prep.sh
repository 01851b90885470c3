#!/bin/bash
# Android build steps that Maven lacks (adapted from ../shared/android-build/android-prep.sh). Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# has put the AARs into target/aar/{main,test}. Usage: android-prep.sh <project dir> [<app package, if the manifest has none>]
#  1. AAR classes.jar (+ libs/*.jar) unzipped into target/classes (test AARs: target/test-classes) = on every class path;
#  2. all resources (app + AARs) compiled by aapt v1 into target/resources.ap_, R.java for the app and every AAR package;
#  3. libraries' R classes compiled into target/classes; the app's hand-written R.java keeps its ids via a generated public.xml;
#  4. target/test-classes/com/android/tools/test_config.properties tells Robolectric where manifest and resources are.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] && command -v aapt unzip >/dev/null ||
  { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null; }
cd "$1"; T=target; X=$T/aar-x
rm -rf $X $T/app-res $T/generated-sources/r; mkdir -p $X $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
if [ -z "$PKG" ]; then PKG=$2; sed "0,/<manifest /s//<manifest package=\"$PKG\" /" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
else cp src/main/AndroidManifest.xml $T/AndroidManifest.xml; fi
cp -r src/main/res $T/app-res

S=(); P=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=$X/$(basename $aar .aar); unzip -qo $aar -d $d
  [[ $aar == */main/* ]] && out=$T/classes || out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done

# aapt1 vs. these inputs: aapt2-only <id name="x"/> -> <item type="id" .../>; framework attributes newer than Debian's
# API-29 framework-res (in these AARs only android:lStar, API 31) are dropped where they are used or declared.
NEW=$(grep -rhoE 'android:[A-Za-z0-9_]+=|name="android:[A-Za-z0-9_]+"' $X/*/res $T/app-res $T/AndroidManifest.xml |
      sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u |
      comm -23 - <(aapt dump resources $FW | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u) | paste -sd'|')
echo "android-prep: dropping framework attributes unknown to $FW: ${NEW:-none}"
find $X/*/res $T/app-res $T/AndroidManifest.xml -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e "s#<attr name=\"android:($NEW)\"\s*/>##g; s#<item name=\"android:($NEW)\">[^<]*</item>##g; s#android:($NEW)=\"[^\"]*\"##g"
# foregroundServiceType's "microphone" (API 30) is a flag value that API 29's framework-res lacks: the compiled copy
# of the manifest leaves the attribute out (src/main/AndroidManifest.xml keeps it).
sed -i 's#android:foregroundServiceType="[^"]*"##' $T/AndroidManifest.xml

# Pin the ids of the hand-written R.java: values/public.xml generated from it (resource names looked up in the app's res).
RJ=src/main/java/${PKG//.//}/R.java
if [ -f $RJ ] && [ ! -f src/main/res/values/public.xml ]; then
  { find src/main/res -type f ! -path '*/values*' | sed -E 's#.*/##; s#\..*##'
    grep -rhoE 'name="[^"]+"|@\+id/[A-Za-z0-9_.]+' src/main/res | sed -E 's/^name="(.*)"$/\1/; s#^@\+id/##'
  } | sort -u | awk 'FNR==NR { k=$0; gsub(/\./,"_",k); real[k]=$0; next }
      match($0,/class [a-z_]+ *\{/) { type=substr($0,RSTART+6); sub(/ *\{.*/,"",type) }
      type!="styleable" && match($0,/int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
        split(substr($0,RSTART+4,RLENGTH-4),a,/ *= */)
        if (a[1] in real) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, real[a[1]], a[2] }' - $RJ \
  | { echo '<resources>'; cat; echo '</resources>'; } > $T/app-res/values/public.xml
fi

aapt package -f -m --no-crunch --auto-add-overlay -M $T/AndroidManifest.xml -S $T/app-res "${S[@]}" -I $FW $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -J $T/generated-sources/r -F $T/resources.ap_

if [ -f $RJ ]; then   # keep the hand-written R; report any id that aapt did not reproduce
  ids() { awk 'match($0,/class [a-z_]+ *\{/) { t=substr($0,RSTART+6); sub(/ *\{.*/,"",t) }
               match($0,/int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { x=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",x); print t "." x }' $1 | sort; }
  comm -23 <(ids $RJ) <(ids $T/generated-sources/r/${PKG//.//}/R.java) | sed 's/^/WARNING: aapt gave another id than R.java: /' >&2
  rm $T/generated-sources/r/${PKG//.//}/R.java
fi
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$PKG" > $T/test-classes/com/android/tools/test_config.properties
