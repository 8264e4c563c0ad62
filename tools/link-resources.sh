#!/usr/bin/env bash
# Part of the Maven build (pom.xml, generate-sources): unpacks each AAR that Maven copied to
# target/aar (target/aar-test for tests), puts its classes on the class paths, links the app's
# resources and the AARs' res/ with Debian's aapt (v1), writes the R classes and the resource
# apk, and tells Robolectric where that apk is.
# Usage: link-resources.sh <target dir> [project package that has an R class ...]
set -euo pipefail
T="$1"; shift
B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
# classes.jar and libs/*.jar of each AAR: main ones beside the app's classes, test ones beside the tests
for kind in aar:classes aar-test:test-classes; do
  for f in "$T/${kind%%:*}"/*.aar; do
    [ -f "$f" ] || continue
    d="${f%.aar}/"
    [ -d "$d" ] || unzip -qo "$f" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/${kind##*:}" -x 'META-INF/*'
      # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
      [ -f "$j" ] && { unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$T/${kind##*:}" 2>/dev/null || true; }
    done
  done
done

res=(-S "$B/src/main/res")
pkgs=("$@")
for f in "$T"/aar/*.aar; do
  d="${f%.aar}/"
  [ -d "${d}res" ] || continue
  # aapt v1 reads <item type="id" name="x"/>, not <id name="x"/>
  grep -rlE '<id name="[^"]*" */>' "${d}res" --include='*.xml' 2>/dev/null |
    xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' || true
  # attributes newer than the API-29 framework that aapt links against (core's android:lStar)
  grep -rl 'android:lStar' "${d}res" --include='*.xml' 2>/dev/null |
    xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; s# android:lStar="[^"]*"##g' || true
  # aapt v1 wants an id declared (@+id) before a layout refers to it (PictureSelector's layouts)
  grep -rl '"@id/' "${d}res" --include='*.xml' 2>/dev/null | grep '/layout' |
    xargs -r sed -i 's#"@id/#"@+id/#g' || true
  res+=(-S "${d}res")
  if [ -s "${d}R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenratix.dashen
PROPS
