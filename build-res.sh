#!/usr/bin/env bash
# Build step, called by Maven in generate-sources: puts the AARs' classes on the class paths
# (main AARs into target/classes, test AARs into target/test-classes) and compiles src/main/res
# together with the AARs' res by Debian's aapt into R.java (generated-sources/r) and resources.ap_.
set -euo pipefail
target=$1
frameworkRes=$2
base=$(cd "$(dirname "$0")" && pwd)
command -v aapt >/dev/null || { echo "build-res.sh: aapt is missing (apt-get install aapt android-framework-res)"; exit 1; }
mkdir -p "$target/classes" "$target/test-classes" "$target/aars/unpacked" "$target/generated-sources/r"
resDirs=()
packages=()
for kind in main test; do
	out=classes
	[ "$kind" = test ] && out=test-classes
	for aar in "$target/aars/$kind"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aars/unpacked/$(basename "$aar" .aar)"
		if [ ! -f "$dir/.done" ]; then
			rm -rf "$dir"
			mkdir -p "$dir"
			unzip -qo "$aar" -d "$dir"
			for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
				[ -f "$jar" ] && unzip -qo "$jar" -d "$target/$out"
			done
			touch "$dir/.done"
		fi
		if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
			resDirs+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${resDirs[@]}" \
	--extra-packages "$extra" \
	-I "$frameworkRes" \
	-A "$base/src/main/assets" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"
