#!/bin/bash
# Compila los recursos de Android con el aapt de Debian: genera R (de la aplicación y de cada aar
# con recursos) y target/resources.ap_, que Robolectric lee en su modo binario.
# Lo llama Maven en generate-sources, después de copiar los aar en target/aars.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/aar-pruebas-classes $T/generated-sources/r $T/test-classes/com/android/tools

recursos=()
paquetes=()
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -q -o "$aar" -d "$d"
    # -n: las clases propias del proyecto (p. ej. EventBus) no se pisan con las del aar
    [ -f "$d/classes.jar" ] && unzip -q -n "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ]; then
        recursos+=(-S "$d/res")
        paquetes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# Los aar de Robolectric (androidx.test) sólo aportan clases a las pruebas
for aar in $T/aars-pruebas/*.aar; do
    unzip -q -o "$aar" classes.jar -d $T/aar-tmp
    unzip -q -n $T/aar-tmp/classes.jar -d $T/aar-pruebas-classes
    rm -rf $T/aar-tmp
done

aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${paquetes[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -A src/main/assets -A $T/assets-openlayers \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<FIN
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.vallaro.sismologiapro
FIN
