#!/usr/bin/env bash
# Developer aid: compiles every main source (src/main/java, stubs/java, generated R) into the
# folder given, printing javac's errors, without touching target/classes.
# Needs one `mvn generate-sources` first (for target/classpath.txt and R).
set -u
cd "$(dirname "$0")/.."
out=${1:?output folder}
mkdir -p "$out"
find src/main/java stubs/java target/generated-sources/r -name '*.java' > "$out/sources.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" \
  -cp "$(cat target/classpath.txt):target/classes" \
  @"$out/sources.txt"
