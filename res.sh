#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR that copy-dependencies left in
# target/aars, puts its classes into target/classes (Kotlin, javac and surefire all read them
# there), and links the app's and the AARs' resources with Debian's aapt into R classes and a
# resource APK that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
out=target/aapt
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out/x" target/classes target/generated-sources/aapt
res=() pkgs=()
for aar in target/aars/*.aar; do
  d="$out/x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt rejects <id name="x"/> and the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J target/generated-sources/aapt -F "$out/resources.ap_"
rm -f target/classes/META-INF/MANIFEST.MF
cp src/main/AndroidManifest.xml "$out/AndroidManifest.xml"
