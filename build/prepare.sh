#!/usr/bin/env bash
# Joins the Android parts to the Maven build: the AARs' classes on the class path, their res and
# the app's linked by aapt into R and a resources file for Robolectric, and the native part of
# stubs/ built for this host.
set -euo pipefail
target=${1:-target}
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/native"

# Each AAR is opened once; its classes join the class path, the test ones (androidx.test) with the
# tests only.
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$(cd "$(dirname "$aar")" && pwd)/$(basename "$aar")")
  fi
done
for dir in "$aars"/*/; do
  [ -f "$dir/classes.jar" ] || continue
  case "$(basename "$dir")" in
    androidx.*) out=$target/test-aar-classes ;;
    *) out=$target/classes ;;
  esac
  (cd "$out" && jar xf "$(cd "$dir" && pwd)/classes.jar")
done

# One aapt run links the app's res with every library's res and writes R for each package.
args=()
packages=()
for dir in "$aars"/*/; do
  case "$(basename "$dir")" in androidx.*) continue ;; esac
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -A src/main/assets \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

# The native image processor of stubs/, found through java.library.path.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libNativeImageProcessor.so" stubs/native/NativeImageProcessor.c
