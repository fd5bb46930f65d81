#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Does what AGP would:
#  unpack AARs -> classes.jar contents + R classes into target/aar-classes.jar, res/ into aapt;
#  aapt -> R.java for app + every AAR package + extra packages (same ids), a resource APK and
#  com/android/tools/test_config.properties for Robolectric.  Usage: android-res.sh APP_PKG [EXTRA:PKGS]
set -euo pipefail
APP_PKG=$1
EXTRA_PKGS=${2:-com.master.lui.furniture}
B=$(cd "$(dirname "$0")" && pwd)
T=$B/target
AAR=$T/aar; GEN=$T/generated-sources/r; CLS=$T/aar-classes; TCLS=$T/test-classes
stamp=$T/aar/.stamp
if [[ -f $stamp && $stamp -nt $B/pom.xml && $stamp -nt $0 && -z $(find "$B/src/main/res" "$B/src/main/AndroidManifest.xml" -newer "$stamp" | head -1) && -f $T/app-res.apk && -f $T/aar-classes.jar && -f $TCLS/com/android/tools/test_config.properties ]]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$AAR" "$GEN" "$CLS"; mkdir -p "$AAR" "$GEN" "$CLS" "$TCLS/com/android/tools"

# kotlin-android-extensions is published for kotlin-compiler-embeddable (com.intellij relocated to
# org.jetbrains.kotlin.com.intellij); kotlin-maven-plugin runs the unshaded kotlin-compiler: un-relocate.
python3 - "$T/tools/kotlin-android-extensions.jar" "$T/tools/kotlin-android-extensions-unshaded.jar" <<'PY'
import sys, zipfile, struct
SZ = {3:5,4:5,5:9,6:9,7:3,8:3,9:5,10:5,11:5,12:5,15:4,16:3,17:5,18:5,19:3,20:3}
def fix(b):
    if b[:4] != b'\xca\xfe\xba\xbe': return b
    n = struct.unpack('>H', b[8:10])[0]; i = 10; out = [b[:10]]; k = 1
    while k < n:
        t = b[i]
        if t == 1:
            l = struct.unpack('>H', b[i+1:i+3])[0]
            s = b[i+3:i+3+l].replace(b'org/jetbrains/kotlin/com/intellij/', b'com/intellij/').replace(b'org.jetbrains.kotlin.com.intellij.', b'com.intellij.')
            out.append(b'\x01' + struct.pack('>H', len(s)) + s); i += 3 + l
        else:
            out.append(b[i:i+SZ[t]]); i += SZ[t]; k += t in (5, 6)
        k += 1
    out.append(b[i:]); return b''.join(out)
with zipfile.ZipFile(sys.argv[1]) as zi, zipfile.ZipFile(sys.argv[2], 'w', zipfile.ZIP_DEFLATED) as zo:
    for e in zi.infolist():
        zo.writestr(e.filename, fix(zi.read(e)) if e.filename.endswith('.class') else zi.read(e))
PY

pkgs=(); resargs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$AAR/$n
  unzip -q -o "$f" -d "$d"
  # classes.jar (+ libs/*.jar) -> one target/aar-classes.jar: Maven puts no AAR on any class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f $j ]] && unzip -q -o "$j" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' >/dev/null 2>&1 || true
  done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs+=("$p")
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    # aapt2-only syntax -> aapt v1: <id name=../>, and android: attrs re-declared with a format
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:\([^"]*\)"\s*/>#<attr name="android:\1"/>#g' \
      -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt v1 has no forward @id references: make every @id/x in layouts a @+id/x
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    resargs+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" ${EXTRA_PKGS//:/ } | sort -u | grep -vx "$APP_PKG" | paste -sd:)

ASSETS=$B/src/main/assets; [[ -d $ASSETS ]] || { ASSETS=$T/no-assets; mkdir -p "$ASSETS"; }
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" \
  -A "$ASSETS" -I "$T/tools/aapt-android.jar" \
  --extra-packages "$extra" -J "$GEN" -F "$T/app-res.apk"

# R classes are plain Java: compile them here, into the same jar
find "$GEN" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 8 -d "$CLS" @"$T/r-sources.txt"
rm -f "$T/aar-classes.jar"; jar cf0 "$T/aar-classes.jar" -C "$CLS" .

cat > "$TCLS/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app-res.apk
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_custom_package=$APP_PKG
EOF
touch "$stamp"
echo "android-res: $(ls "$T"/aars | wc -l) AARs, R classes for $(wc -l < "$T/r-sources.txt") packages"
