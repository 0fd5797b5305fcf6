#!/usr/bin/env bash
# Compile the app's resources together with the res/ of every AAR, and write R.java for the
# app package and for every AAR package (AAR classes.jar files carry no R classes).
# usage: aapt.sh AAPT FRAMEWORK_RES_APK AAR_LIST_FILE BUILD_DIR      (cwd = module dir)
#   AAPT             /usr/bin/aapt (aapt v1, Debian package aapt)
#   FRAMEWORK_RES_APK /usr/share/android-framework-res/framework-res.apk (API 29)
#   AAR_LIST_FILE    ':'-separated AAR paths, consumers before their dependencies
#                    (maven-dependency-plugin build-classpath, includeTypes=aar)
# Writes BUILD_DIR/generated-sources/r/**/R.java, BUILD_DIR/app-resources.ap_ (resources.arsc,
# compiled xml, binary manifest: Robolectric's android_resource_apk) and BUILD_DIR/R.txt.
set -euo pipefail
AAPT=$1; FRAMEWORK=$2; AARLIST=$3; OUT=$4
here=$(cd "$(dirname "$0")" && pwd)

command -v "$AAPT" >/dev/null || { echo "aapt.sh: $AAPT missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "aapt.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

work=$OUT/aar-res
gen=$OUT/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work/assets" "$gen"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)

# 1. unpack res/ + AndroidManifest.xml of each AAR (JDK jar tool), in priority order
lib_res=(); extra=(); n=0
IFS=: read -r -a aars < "$AARLIST" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n+1))
  d=$work/$(printf %03d "$n")-$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar" AndroidManifest.xml res assets)
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$work/assets"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [[ " ${extra[*]-} " != *" $pkg "* ]]; then extra+=("$pkg"); fi
  if [ -d "$d/res" ]; then lib_res+=("$d/res"); fi
done

# the signing library's R comes from the same resources (its package has no committed R)
extra+=(at.lanrotia.mobsig.library)

# 2. make aapt2-style AAR resources acceptable to aapt v1 / an API 29 framework
#    (drops -v30+ dirs, expands <macro>, rewrites <id>, fraction <dimen>, android:attr formats)
if [ ${#lib_res[@]} -gt 0 ]; then perl "$here/normalize-aar-res.pl" "${lib_res[@]}"; fi

# 3. aapt v1 cannot resolve a forward reference @id/x when @+id/x only comes later (material's
#    layouts do this; aapt2 collects ids first): declare every @+id of every layer as a value.
#    This also lets <public> name ids that only an @+id defines ("Public symbol id/x declared
#    here is not defined").
ids=$work/000-ids/res
mkdir -p "$ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "${lib_res[@]}" --include='*.xml' | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids/values/ids.xml"

layers=(src/main/res "$ids" "${lib_res[@]}")   # highest priority first
# the AARs' assets/ (the device names' android-devices.db ...) with the app's over them: aapt takes one -A
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$work/assets"; fi
assets=(-A "$work/assets")
extra_joined=$(IFS=:; echo "${extra[*]-}")

# aapt v1: the first -S wins, later -S are overlays (needs --auto-add-overlay)
s_args=(); for l in "${layers[@]}"; do s_args+=(-S "$l"); done
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${s_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$gen" \
  ${extra_joined:+--extra-packages "$extra_joined"} \
  --output-text-symbols "$OUT" \
  -F "$OUT/app-resources.ap_"
{ set +x; } 2>/dev/null

# 4. normalize-aar-res.pl removed <attr name="android:lStar"/> (API 31, androidx.core >= 1.7)
#    from the ColorStateListItem styleable; core's classes still read
#    R.styleable.ColorStateListItem_android_lStar (NoSuchFieldError otherwise): alias it to
#    the index of the library's own lStar attribute. No-op for older androidx.core.
{ grep -rlZ 'int ColorStateListItem_lStar' "$gen" || true; } | xargs -0 -r perl -0pi -e '
  s{(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)}{$1\n        public static final int ColorStateListItem_android_lStar = $2;}
    unless /ColorStateListItem_android_lStar\s*=/;'
# 5. R classes that the project commits (literal ids, kept by res/values/public.xml) are not generated again
for r in $(cd src/main/java && find . -name R.java); do rm -f "$gen/$r"; done
echo "aapt.sh: $(find "$gen" -name R.java | wc -l) R.java files, $(( ${#layers[@]} )) resource layers"
