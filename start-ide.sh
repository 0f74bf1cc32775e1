#!/bin/sh
# Starts the IDE that `mvn -B verify` built, with the plug-in and the stand-ins, on the workspace
# given as $1. The stand-ins read the install and DVT folders from the two -D settings.
here=$(cd "$(dirname "$0")" && pwd)
ide=$here/product/target/products/codegen.ide/linux/gtk/$(uname -m)
exec java -Dti.install.dir="$here/stubs/tools/" -Dti.dvt.dir="$here/plugin/" \
  -jar "$ide"/plugins/org.eclipse.equinox.launcher_*.jar -data "${1:-$HOME/codegen-workspace}" -consoleLog
