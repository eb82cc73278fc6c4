#!/usr/bin/env bash
# Stops the stub servers (stand-ins for the maker's WebDAV storage and backend) that start.sh
# started, by the pids it wrote to target/stubs.pids, and waits until they are gone.
cd "$(dirname "$0")"
PIDS=../target/stubs.pids
[ -f "$PIDS" ] || exit 0
while read -r pid; do
    kill "$pid" 2> /dev/null || continue
    for i in $(seq 1 50); do
        kill -0 "$pid" 2> /dev/null || break
        sleep 0.1
    done
done < "$PIDS"
rm -f "$PIDS"
