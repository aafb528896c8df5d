#!/usr/bin/env bash
# Runs at generate-sources (pom.xml): unpacks the AARs' classes onto the class paths, builds the
# resource apk and the libraries' R classes with aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aars-main/*.aar $t/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  [[ -d $t/aar/$name ]] && continue
  out=$t/classes; [[ $aar == $t/aars-test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d $t/aar/$name
  [[ -f $t/aar/$name/classes.jar ]] && unzip -qo $t/aar/$name/classes.jar -d $out
  [[ $out == $t/classes ]] || continue
  if [[ -d $t/aar/$name/res ]]; then
    # aapt1 reads neither aapt2's short id items nor the API 31 attribute android:lStar.
    find $t/aar/$name/res -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S $t/aar/$name/res)
  fi
  if [[ -s $t/aar/$name/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -n 1)")
  fi
done
# aapt1 knows the attributes of API 29 only.
sed -E 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml -I $framework \
  -S src/main/res "${res[@]}" -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The committed R.java is the app's only R class.
rm $t/generated-sources/r/io/github/quatetix/dialer/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=io.github.quatetix.dialer
EOF
