#!/usr/bin/env bash
# Packages the app's resources the way an APK build would, for Robolectric: unpacks the AARs
# that Maven copied to target/aars (their classes join the build output, as in an APK), links
# the app's res with theirs by aapt into target/app.ap_, and writes the R classes of the AARs.
# The app's own R.java is committed and keeps its ids (res/values/public.xml fixes them).
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=""
for a in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar)
    d="$T/aar/$n"
    unzip -qo "$a" -d "$d"
    # Robolectric's own AARs belong on the test class path only.
    case "$a" in */test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = "$T/classes" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
    if [ -d "$d/res" ]; then
        # aapt 1 knows no <id name=".."/>, and no android:lStar (framework-res is API 29).
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/gen" -F "$T/app.ap_"
rm -f "$T/gen/app/books/R.java"
top=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$T/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=app.books
PROPS
