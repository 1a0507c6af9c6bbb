#!/usr/bin/env bash
# Stand-in for the My World update web server (not part of the project): lays out a folder from
# target/ (MyWorld.jar, launcher.jar and version.txt, the Properties file that the Launcher and the
# Updater read) and serves it as static files on localhost.
# Usage, from the project root after `mvn -B verify`: stubs/updates/serve.sh [port] [folder]
set -e
cd "$(dirname "$0")/../.."
port="${1:-8000}"
dir="${2:-target/updates}"
mkdir -p "$dir"
cp target/MyWorld.jar target/launcher.jar "$dir/"
version=$(python3 -c 'import sys, zipfile; p = zipfile.ZipFile(sys.argv[1]).read("mygame/version.properties").decode(); print(p.split("clientVersion=")[1].split()[0])' "$dir/MyWorld.jar")
{
    echo "version=$version"
    echo "sha256=$(sha256sum "$dir/MyWorld.jar" | cut -d' ' -f1)"
    echo "size=$(stat -c %s "$dir/MyWorld.jar")"
    echo "launcherSha256=$(sha256sum "$dir/launcher.jar" | cut -d' ' -f1)"
} > "$dir/version.txt"
echo "Serving $dir (version $version) on http://localhost:$port/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
