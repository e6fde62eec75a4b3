#!/usr/bin/env bash
# Starts the program with everything it needs: MariaDB, s3proxy, GreenMail, the stand-ins, then Jetty on :8080
# with -DuploadDir=settings/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
exec mvn -B jetty:run
