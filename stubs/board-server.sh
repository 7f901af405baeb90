#!/bin/bash
# Stand-in for the app's board server (local tests and runs): starts PHP's built-in server on 127.0.0.1:80 with a fresh SQLite DB from the seed.
cd "$(dirname "$0")/.." || exit 1
export BOARD_DATA="${BOARD_DATA:-$PWD/target/board}"
rm -rf "$BOARD_DATA"
exec php -S 127.0.0.1:80 stubs/server/router.php
