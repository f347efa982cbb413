#!/bin/bash
# What Gradle's Android plugin does for this app, done for Maven: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, links the
# app's, Capacitor's and the AARs' res and assets with aapt into target/resources.ap_ and R, and
# tells Robolectric where the manifest and that apk are.
# Usage (from the pom): build/android.sh <capacitor src/main> <framework-res.apk>
set -euo pipefail
capacitor=$1 framework=$2
[[ -d $capacitor ]] || { echo "Capacitor is missing: run 'npm ci' first ($capacitor)" >&2; exit 1; }
[[ -f $framework ]] || { echo "$framework is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

target=$PWD/target
res=(-S "$capacitor/res")
for scope in compile runtime test; do
  classes=$target/classes
  [[ $scope == test ]] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [[ -f $aar ]] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && (cd "$classes" && jar xf "$jar")
    done
    [[ $scope == test || ! -d $dir/res ]] && continue
    # aapt v1 knows no short form <id name="..."/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A src/main/assets -A "$capacitor/assets" -J "$target/generated-sources/r" \
  --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.base:com.google.android.gms.common \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$config")"
cat >"$config" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=za.co.lanlatix.driverv2
EOF
