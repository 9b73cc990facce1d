#!/usr/bin/env bash
# Does the Android build steps that Maven lacks: unpacks the AAR libraries (classes into the class
# output, res/ to aapt), compiles src/main/res and the manifest with Debian's aapt into R.java and a
# resource package, and tells Robolectric where that package and the manifest are.
set -euo pipefail
base=${1:-$(pwd)}
t=${2:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $fw ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/x
res=(); pkgs=()
unpack() { # aar file, class output folder; prints nothing, fills res/pkgs for main AARs
  local f=$1 out=$2 d=$t/aar/x/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && unzip -qo "$f")
    # aapt from Debian reads <id/> only in its older <item type="id"/> form
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -f "$d/classes.jar" ] && (cd "$out" && unzip -qo "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null || true); done
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for f in $t/aar/main/*.aar; do unpack "$f" $t/classes; done
for f in $t/aar/test/*.aar; do [ -f "$t/aar/main/$(basename "$f")" ] || unpack "$f" $t/test-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M $base/src/main/AndroidManifest.xml \
  -S $base/src/main/res "${res[@]}" --extra-packages "$extra" -I $fw -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=gmin.app.reservations.ts.free
P
