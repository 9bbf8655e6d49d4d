#!/usr/bin/env bash
# Stand-in for the Windows parts of an install (not a real install): makes ROOT/app/ (the launcher's
# working folder) with an empty file NUL: (Windows' null device, where Launcher sends the client's input
# and output) and ROOT/runtime/jre/bin/java.exe, a script that hands its arguments on to this machine's java.
# Usage: bash stubs/install.sh ROOT
set -e
mkdir -p "$1/app" "$1/runtime/jre/bin"
: > "$1/app/NUL:"
printf '#!/bin/sh\nexec java "$@"\n' > "$1/runtime/jre/bin/java.exe"
chmod +x "$1/runtime/jre/bin/java.exe"
