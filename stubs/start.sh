#!/usr/bin/env bash
# Starts the stub servers the app's tests run against (stand-ins for the maker's WebDAV storage
# and backend, written from the app's callers), both on 127.0.0.1, in the background:
#   WebDAV  http://127.0.0.1:${DAV_PORT:-18080}/   (Apache mod_dav set up by dav-server.js;
#           ${DAV_ROOT_PORT} adds a second port)
#   backend http://127.0.0.1:${BACKEND_PORT:-18081}/ (backend.js)
# Each start begins from clean data: stubs/data/users.json is copied to target/stub-data/users.json
# and target/dav/ is made anew. Logs go to target/stub-data/*.log, pids to target/stubs.pids;
# stop.sh stops them.
set -euo pipefail
cd "$(dirname "$0")"
TARGET="$(cd .. && pwd)/target"
export DAV_PORT="${DAV_PORT:-18080}" BACKEND_PORT="${BACKEND_PORT:-18081}" DAV_ROOT_PORT="${DAV_ROOT_PORT:-}"
export STUB_USERS_FILE="$TARGET/stub-data/users.json" STUB_DAV_DIR="$TARGET/dav"

bash stop.sh
rm -rf "$TARGET/dav" "$TARGET/stub-data"
mkdir -p "$TARGET/stub-data"
cp data/users.json "$STUB_USERS_FILE"

node dav-server.js
# Apache started as root serves as www-data, which must own the shares.
[ "$(id -u)" != 0 ] || chown -R www-data:www-data "$STUB_DAV_DIR" "$TARGET/stub-data/lock"
nohup /usr/sbin/apache2 -f "$TARGET/stub-data/apache.conf" -DFOREGROUND < /dev/null > "$TARGET/stub-data/dav.log" 2>&1 &
echo $! > "$TARGET/stubs.pids"
nohup node backend.js < /dev/null > "$TARGET/stub-data/backend.log" 2>&1 &
echo $! >> "$TARGET/stubs.pids"

for port in "$DAV_PORT" "$BACKEND_PORT" $DAV_ROOT_PORT; do
    for i in $(seq 1 100); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2> /dev/null; then continue 2; fi
        sleep 0.1
    done
    echo "stub server on port $port did not start; logs:" >&2
    cat "$TARGET"/stub-data/*.log >&2
    bash stop.sh
    exit 1
done
echo "stub servers: WebDAV http://127.0.0.1:$DAV_PORT/${DAV_ROOT_PORT:+ and :$DAV_ROOT_PORT}, backend http://127.0.0.1:$BACKEND_PORT/"
