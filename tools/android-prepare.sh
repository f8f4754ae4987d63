#!/usr/bin/env bash
# Playmore's Android build step, called by exec-maven-plugin in generate-sources:
#   android-prepare.sh <basedir> <build dir>
# Expects target/aar/main/*.aar (compile scope) and target/aar/all/*.aar (test scope) from
# maven-dependency-plugin. Does:
#   1. unzip every AAR; its classes.jar and libs/*.jar go into target/classes (main AARs)
#      or target/test-classes (test-only AARs)
#   2. aapt (v1, Debian) packages app res + every AAR's res into target/android/resources.ap_
#      and writes R.java for every library with a non-empty R.txt; javac -> target/classes.
#      The app's own R is the committed src/main/java/fr/fenlaria/playmore/R.java (ids pinned by
#      res/values/public.xml), so aapt's copy of it is dropped.
#   3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=$1
T=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
W=$T/android

rm -rf "$W"
mkdir -p "$W/x" "$W/res" "$W/gen" "$W/assets" "$T/classes" "$T/test-classes"

res_args=()
pkgs=()
for aar in "$T"/aar/all/*.aar; do
  n=$(basename "$aar" .aar)
  if [ -e "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  x=$W/x/$n
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  for j in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest" -x 'META-INF/*.kotlin_module' 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 2>/dev/null
    # Kotlin reads META-INF/*.kotlin_module (top-level function facades): keep every one,
    # renaming it if another AAR already used that file name.
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
      out=$dest/$m
      [ -e "$out" ] && out=$dest/META-INF/$n-$(basename "$m")
      mkdir -p "$dest/META-INF"
      unzip -p "$j" "$m" > "$out"
    done
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$W/res/$n"
    res_args+=(-S "$W/res/$n")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$x/assets" ]; then cp -r "$x/assets/." "$W/assets/"; fi
done

# aapt v1 fixes: <id name="x"/> is not understood in values files; android:lStar (API 31)
# is unknown to Debian's framework-res (API 29).
grep -rlE '<id name=|android:lStar' "$W/res" | while read -r f; do
  perl -0pi -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/<id name="([^"]*)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
                s/<attr name="android:lStar"\s*\/>//g;
                s/\s+android:lStar="[^"]*"//g' "$f"
done

# Manifest used for the resource apk and by Robolectric: the app's manifest plus the
# activity that ui-test-manifest would have merged in (for createComposeRule()).
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$W/AndroidManifest.xml"

# The app's own assets (assets/lucide/*.svg) go beside the libraries'.
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$W/assets/"

app_res=()
[ -d "$BASE/src/main/res" ] && app_res=(-S "$BASE/src/main/res")
extra=$(IFS=:; echo "${pkgs[*]}")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$W/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_args[@]}" -A "$W/assets" \
  -J "$W/gen" --extra-packages "$extra" \
  -F "$W/resources.ap_" > "$W/aapt.log" 2>&1 || { cat "$W/aapt.log"; exit 1; }

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar,
# gone with the stripped attr: alias it to the slot of core's own lStar attr (NoSuchFieldError otherwise).
grep -rl 'ColorStateListItem_lStar = ' "$W/gen" | while read -r r; do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    perl -pi -e 's/^(\s*)(public static final int ColorStateListItem_lStar = (\d+);)/$1$2\n$1public static final int ColorStateListItem_android_lStar = $3;/' "$r"
done

rm -f "$W/gen/${app_pkg//.//}/R.java"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$W/gen" -name '*.java')

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$W/resources.ap_
android_merged_manifest=$W/AndroidManifest.xml
android_merged_assets=$W/assets
android_custom_package=$app_pkg
EOF
echo "android-prepare: $(ls "$T"/aar/all/*.aar | wc -l) AARs, ${#pkgs[@]} library R classes, package $app_pkg"
