#!/usr/bin/env bash
# Android steps Maven has no plugin for: puts each AAR's classes.jar (and libs/*.jar) on the
# classpath, and runs Debian's aapt over the app's res/ with the AARs' res/ as overlays, which
# writes R for brimetor.pet.weather and the libraries, and the resources apk Robolectric loads.
# Arguments: main AAR paths, test AAR paths (both ':'-separated), framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/aapt"
unpack() { # aar dest
  local d="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -q -o "$1" -d "$d"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$2"; done
  echo "$d"
}
res=() pkgs=()
IFS=: read -r -a main <<< "$1"
IFS=: read -r -a test <<< "$2"
for a in "${main[@]}"; do
  [ -n "$a" ] || continue
  d=$(unpack "$a" "$T/classes")
  if [ -d "$d/res" ]; then
    # this aapt is older than some AAR resources: spell <id> as <item type="id">, drop lStar
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
for a in "${test[@]}"; do
  [ -n "$a" ] || continue
  case ":$1:" in *":$a:"*) continue;; esac
  unpack "$a" "$T/test-classes" >/dev/null
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$T/generated-sources/aapt" -M AndroidManifest.xml -S res "${res[@]}" \
  -I "$3" -F "$T/resources.ap_"
# the manifest too, so that Robolectric registers its receivers
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$(pwd)/$T/resources.ap_" "$(pwd)/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
