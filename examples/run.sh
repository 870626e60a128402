#!/bin/bash
# Runs examples/Notebook.scala from the packaged jar (mvn package first); run it from the repo root.
set -euo pipefail
exec java @jvm.options -cp "target/jalvavio-sdk-1.0.0.jar:target/test-classes:$(cat target/classpath.txt)" examples.Notebook "$@"
