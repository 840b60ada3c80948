#!/bin/sh
# Starts Debian's prosody as the chat's XMPP server on 127.0.0.1 for tests and local runs.
# Usage: stubs/prosody/start.sh DATA_DIR PORT [user:password ...]
# Writes DATA_DIR/prosody.cfg.lua from the template beside this script, registers the given users
# on the host 127.0.0.1 and runs prosody in the foreground (stop it with Ctrl-C or by its pid).
set -e
dir=$(cd "$(dirname "$0")" && pwd)
data=$1; port=$2; shift 2
mkdir -p "$data"
chmod 777 "$data"
sed -e "s|@DATA@|$data|g" -e "s|@PORT@|$port|g" "$dir/prosody.cfg.lua" > "$data/prosody.cfg.lua"
for account in "$@"; do
    prosodyctl --config "$data/prosody.cfg.lua" register "${account%%:*}" 127.0.0.1 "${account#*:}"
done
exec prosody -F --config "$data/prosody.cfg.lua"
