#!/usr/bin/env bash
# Fetches React Native's npm package once and unpacks its Android library (a Maven repository) into
# .react-native/package/android, the file:// repository that pom.xml names. Maven resolves dependencies
# before any plugin runs, so this runs before mvn.
set -e
cd "$(dirname "$0")"
if [ ! -d .react-native/package/android ]; then
  mkdir -p .react-native
  (cd .react-native && npm pack --silent react-native@0.58.6 >/dev/null && tar xzf react-native-0.58.6.tgz package/android && rm react-native-0.58.6.tgz)
fi
