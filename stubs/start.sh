#!/usr/bin/env bash
# Starts the app as a user would: the replacement server, then the app under Robolectric on the phone stand-in
# (stubs/java/com/bravovo/stub/StartApp.kt). Screenshots need Robolectric's native graphics, which x86_64 has.
cd "$(dirname "$0")/.."
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode -DtrimStackTrace=false "$@"
