#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, links the app's and the
# libraries' resources with aapt into R sources and target/resources.ap_, and builds the JNI stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aar-files; X=$T/aar-unpacked; GEN=$T/generated-sources/r
mkdir -p $X $T/classes $GEN $T/native
res_args=(); pkgs=()
for aar in $AARS/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name
  if [ ! -f $d/.done ]; then
    rm -rf $d; mkdir -p $d; unzip -qo "$aar" -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
    if [ -d $d/res ]; then
      # aapt 1 rejects three forms found in these libraries' resources
      find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
      find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    touch $d/.done
  fi
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res_args+=(-S $d/res); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "com.melvarex.fcframework:com.melvarex.viewer.core:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $GEN \
  --extra-packages "$extra" -F $T/resources.ap_
# JNI stand-ins (stubs/native), built only when their sources are newer than the library
JI="-I${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}/include"
for src in stubs/native/*.c; do
  [ -e "$src" ] || continue
  lib=$T/native/lib$(basename "$src" .c).so
  [ "$lib" -nt "$src" ] && continue
  extra_libs=""
  [ "$(basename "$src")" = pdf_viewer.c ] && extra_libs="-lmupdf -lmupdf-third -lmujs -lfreetype -lharfbuzz -ljpeg -lopenjp2 -ljbig2dec -lz -lgumbo -lm"
  gcc -O2 -shared -fPIC -Wl,--no-undefined $JI $JI/linux -o "$lib" "$src" $extra_libs
done
