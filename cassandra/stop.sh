#!/bin/bash
# Ends the Cassandra servers that start.sh started, by their process ids.
cd "$(dirname "$0")"
for pidfile in run/*/pid; do
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    if kill "$pid" 2>/dev/null; then
        while kill -0 "$pid" 2>/dev/null; do sleep 1; done
        echo "stopped $pid"
    fi
    rm -f "$pidfile"
done
