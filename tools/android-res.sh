#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/material AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), and compiles the app's resources with the libraries' through Debian's aapt
# into target/resources.ap_ (read by Robolectric) and the R classes in target/generated-sources/aapt.
set -euo pipefail
T=$1; FW=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
EX=$T/aar-ex; GEN=$T/generated-sources/aapt
rm -rf "$EX" "$GEN" "$T/ids-res"; mkdir -p "$EX" "$GEN" "$T/classes" "$T/ids-res/values"
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$EX/$n
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects three forms that aapt2-built AARs hold: rewrite them.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  fi
done
# Every id used anywhere, declared in a lowest-priority folder, so "@id/x" before "@+id/x" resolves.
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$ROOT/src/main/res" "$EX"/*/res 2>/dev/null | sed -E 's#@\+?id/##' | sort -u |
    sed -E 's#(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$T/ids-res/values/ids.xml"
# Resource folders: consumers before their dependencies (the first one found wins).
order() { case $1 in material*) echo 1;; constraintlayout*) echo 2;; viewpager2*) echo 3;;
  appcompat-resources*) echo 5;; appcompat*) echo 4;; fragment*|activity*|recyclerview*) echo 6;;
  core-[0-9]*) echo 9;; *) echo 7;; esac; }
args=(); pkgs=()
for d in $(for d in "$EX"/*; do echo "$(order "$(basename "$d")") $d"; done | sort -n | cut -d' ' -f2); do
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && pkgs+=("$p")
  [ -d "$d/res" ] && args+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -0 wav \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$ROOT/src/main/res" "${args[@]}" -S "$T/ids-res" -A "$ROOT/src/main/assets" \
  -J "$GEN" --extra-packages "$extra" -F "$T/resources.ap_"
