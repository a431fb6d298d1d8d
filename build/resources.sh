#!/usr/bin/env bash
# The Android part of the build that Maven can't do, run by Maven in generate-sources:
# puts the AARs' classes into target/classes, compiles src/main/res with Debian's aapt against
# the API 29 framework into target/resources.ap_ (the apk Robolectric reads) with the ids of the
# committed R.java, and writes the libraries' R classes into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APK=$T/resources.ap_
RDIR=$T/generated-sources/r
tool() { java -cp "$(cat $T/asm.txt)" build/AndroidRes.java "$@"; }

# Nothing changed since the last run: keep what it made.
if [ -f "$APK" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/java/com/galvalor/tv/gp/mbl/R.java \
        pom.xml build -newer "$APK" 2>/dev/null | head -1)" ]; then
    exit 0
fi

# 1. AARs: classes into target/classes (the list removes the old ones first), res unpacked and
#    edited where aapt1 rejects it.
mkdir -p $T/classes
if [ -f $T/aar-classes.list ]; then
    (cd $T/classes && xargs -d '\n' rm -f < ../aar-classes.list)
fi
rm -rf $T/aar "$RDIR" $T/res
: > $T/aar-classes.list
resdirs=()
packages=()
for aar in $(tr ':' '\n' < $T/aars.txt); do
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    rm -rf "$d/jni" "$d/assets"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d $T/classes
        unzip -Z1 "$jar" | grep -v -e '/$' -e '^META-INF/' >> $T/aar-classes.list || true
    done
    [ -d "$d/res" ] || continue
    rm -rf "$d"/res/*-v3[0-9]*
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
        s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
        s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    ' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    resdirs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf $T/classes/META-INF
tool remap $T/classes

# 2. The app's res with public.xml and the ids of R.java, then aapt.
cp -r src/main/res $T/res
tool public src/main/java/com/galvalor/tv/gp/mbl/R.java $T/res
mkdir -p "$RDIR"
rm -f "$APK"
status=0
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I $FW -S $T/res "${resdirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$RDIR" -F "$APK" > $T/aapt.log 2>&1 || status=$?
grep -v 'Invalid ID 0x00000000' $T/aapt.log >&2 || true
[ $status = 0 ] || { rm -f "$APK"; echo "aapt failed" >&2; exit 1; }
rm -f "$RDIR"/com/galvalor/tv/gp/mbl/R.java
tool swap "$APK" "$RDIR"
