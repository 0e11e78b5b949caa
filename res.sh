#!/usr/bin/env bash
# Passo do build (generate-sources): abre os AARs que o Maven copiou em target/aars, poe as classes
# deles em target/classes e liga os recursos com o aapt do Debian, gerando o R.java do app e de cada
# AAR e o apk de recursos que o Robolectric carrega (src/test/resources/com/android/tools).
set -e
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r classes
res=() pacotes=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d classes; done
  if [ -d "$d/res" ]; then
    # o aapt v1 nao aceita a forma curta <id name="x"/>
    grep -rl '<id ' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
  -J r -F res.apk
javac -nowarn -d classes $(find r -name '*.java')
