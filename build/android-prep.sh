#!/usr/bin/env bash
# Android resource + AAR preparation for a Maven build (no Android SDK, no Gradle).
# usage: android-prep.sh BASEDIR TARGETDIR APP_PACKAGE
# needs: Debian packages aapt and android-framework-res; a JDK (java, for ManifestMerge.java); unzip
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MAIN_AARS=$TARGET/aar/main      # AARs of compile+runtime scope, fully unpacked (res, manifest, classes.jar)
ALL_AARS=$TARGET/aar/all        # AARs of every scope (only their classes are used)
OUT=$TARGET/android             # merged manifest, resources.ap_, assets
RGEN=$TARGET/generated-sources/r
TESTCFG=$TARGET/generated-test-resources/android/com/android/tools

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$OUT" "$RGEN" "$TESTCFG" "$TARGET/classes" "$TARGET/test-classes"

shopt -s nullglob
# unzip the AAR files that maven-dependency-plugin copied (main-files: compile+runtime scope, all-files: every scope)
unpack() {  # $1 = dir of .aar files, $2 = dest root
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    d="$2/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -qqo "$f" -d "$d"
    rm -rf "$d/jni" "$d/lint.jar" "$d/aidl"
  done
}
unpack "$TARGET/aar/main-files" "$MAIN_AARS"
unpack "$TARGET/aar/all-files" "$ALL_AARS"
aar_dirs=( "$MAIN_AARS"/*/ )

# --- 1. library packages and res dirs (material first: it overrides appcompat values) -------------
res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=( -S "$BASE/src/main/res" )   # app resources first: they win
[ -f "$BASE/src/main/AndroidManifest.xml" ] || { echo "src/main/AndroidManifest.xml missing" >&2; exit 1; }
lib_manifests=()
lib_res_dirs=()
extra_pkgs=()
ordered=()
for d in "${aar_dirs[@]}"; do case "$d" in *material-*) ordered=( "$d" "${ordered[@]}" );; *) ordered+=( "$d" );; esac; done
for d in "${ordered[@]}"; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  lib_manifests+=( "$d/AndroidManifest.xml" )
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && extra_pkgs+=( "$p" )
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=( -S "$d/res" ); lib_res_dirs+=( "$d/res" ); fi
done
# aapt v1 rejects some values XML that aapt2-era AARs contain: rewrite those files in the unpacked copies
rm -rf "$OUT/res-ids"
java "$BASE/build/ResFix.java" "$OUT/res-ids" "$BASE/src/main/res" "${lib_res_dirs[@]}"
res_args+=( -S "$OUT/res-ids" )
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)

# --- 2. merged manifest --------------------------------------------------------------------------
java "$BASE/build/ManifestMerge.java" "$OUT/AndroidManifest.xml" "$PKG" "$BASE/src/main/AndroidManifest.xml" "${lib_manifests[@]}"

# --- 3. assets: app assets + AAR assets ----------------------------------------------------------
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
for d in "${ordered[@]}"; do [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$OUT/assets/"

# --- 4. aapt: R.java for the app package + every library package, and the resource APK ------------
rm -rf "$RGEN"; mkdir -p "$RGEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -A "$OUT/assets" \
  -J "$RGEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
# the app keeps its own committed Manifest.java (custom permission names): drop aapt's copy
rm -f "$RGEN/$(echo "$PKG" | tr . /)/Manifest.java"

# --- 5. AAR classes onto the class paths -----------------------------------------------------------
# compile/runtime-scope AARs -> target/classes ; AARs only in test scope -> target/test-classes
declare -A is_main=()
for d in "${aar_dirs[@]}"; do is_main[$(basename "$d")]=1; done
for d in "$ALL_AARS"/*/; do
  name=$(basename "$d")
  dest=$TARGET/test-classes; [ -n "${is_main[$name]:-}" ] && dest=$TARGET/classes
  for j in "$d"classes.jar "$d"libs/*.jar; do
    unzip -qqo "$j" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class"
done

# --- 6. Robolectric build-system integration file ---------------------------------------------------
cat > "$TESTCFG/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=$PKG
PROPS
echo "android-prep: ${#aar_dirs[@]} AARs (compile+runtime), R for $PKG + $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
