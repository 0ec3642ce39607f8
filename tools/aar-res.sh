#!/usr/bin/env bash
# Turns the project's AAR dependencies into what javac, aapt and Robolectric need.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
# has written the resolved AAR files, in Maven's dependency order, ':'-separated, to
# target/aars-main.txt (compile scope) and target/aars-test.txt (test scope only).
#   - each AAR is unpacked to target/aars/<NNN>-<artifactId>-<version>/
#   - classes.jar and libs/*.jar of main AARs are unpacked into target/classes (so they
#     are on the compile and test class path), those of test-only AARs into
#     target/test-classes
#   - aapt compiles the app's res/ together with every AAR's res/ (app first: the first
#     definition wins) and the assets into target/resources.ap_ (Robolectric's
#     android_resource_apk), and writes R.java for the app package and for the package
#     of each AAR that has resources (R.txt not empty) to target/generated-sources/aapt
# Usage: aar-res.sh BASEDIR TARGET_DIR FRAMEWORK_RES_APK
# Needs: bash, unzip, aapt (Debian package aapt) and framework-res.apk (Debian package
# android-framework-res). AAPT=/path/to/aapt overrides the aapt found on PATH.
set -euo pipefail

BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=$3
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aar-res.sh: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "aar-res.sh: $FRAMEWORK_RES not found (apt-get install android-framework-res)" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PACKAGE=$(manifest_package "$MANIFEST")
# the app's R lives in fr.welmevio.solemwf while the manifest package is the application id
R_PACKAGE=fr.welmevio.solemwf

AAR_DIR=$TARGET/aars
GEN=$TARGET/generated-sources/aapt
rm -rf "$AAR_DIR" "$GEN"
mkdir -p "$AAR_DIR" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

res_args=(-S "$BASEDIR/src/main/res")
asset_args=()
if [ -d "$BASEDIR/src/main/assets" ]; then asset_args=(-A "$BASEDIR/src/main/assets"); fi
extra_pkgs=()
n=0

# $1: list file from build-classpath, $2: where the classes go, $3: "res" to take
# res/, assets/ and the R package too
take_aars() {
  local list=$1 classes_dir=$2 with_res=$3 aar dest jar pkg
  [ -s "$list" ] || return 0
  # the list does not end with a newline: add one, or read drops the last AAR
  while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    # the number keeps apart equal artifactIds (android.arch.core:runtime, android.arch.lifecycle:runtime)
    dest=$AAR_DIR/$(printf '%03d' "$n")-$(basename "$aar" .aar)
    mkdir -p "$dest"
    unzip -qq -o "$aar" -d "$dest"
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes_dir"; fi
    done
    rm -f "$classes_dir/META-INF/MANIFEST.MF"
    [ "$with_res" = res ] || continue
    if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then res_args+=(-S "$dest/res"); fi
    if [ -d "$dest/assets" ] && [ -n "$(ls -A "$dest/assets")" ]; then asset_args+=(-A "$dest/assets"); fi
    if [ -s "$dest/R.txt" ]; then
      pkg=$(manifest_package "$dest/AndroidManifest.xml")
      if [ -n "$pkg" ] && [ "$pkg" != "$R_PACKAGE" ] && [[ " ${extra_pkgs[*]-} " != *" $pkg "* ]]; then
        extra_pkgs+=("$pkg")
      fi
    fi
  done < <(tr ':' '\n' < "$list"; echo)
}

take_aars "$TARGET/aars-main.txt" "$TARGET/classes" res
take_aars "$TARGET/aars-test.txt" "$TARGET/test-classes" no

extra_args=()
if [ ${#extra_pkgs[@]} -gt 0 ]; then extra_args=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")"); fi

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" "${asset_args[@]+"${asset_args[@]}"}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --custom-package "$R_PACKAGE" "${extra_args[@]+"${extra_args[@]}"}" \
  --output-text-symbols "$TARGET" \
  -F "$TARGET/resources.ap_"

echo "aar-res.sh: $n AARs, $(( ${#res_args[@]} / 2 )) res dirs, R for $R_PACKAGE and ${#extra_pkgs[@]} library packages"
# the project keeps its own Manifest class (permission C2D_MESSAGE); aapt's copy would clash with it
rm -f "$GEN/fr/welmevio/solemwf/Manifest.java"
