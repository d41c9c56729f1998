#!/usr/bin/env bash
# Starts every stand-in server in stubs/stubs on 127.0.0.1 and waits; Ctrl-C stops them all.
# Ports: Amino API 8090, Philips SICP 5000, Sony IP control 20060, CMS (XMDS) $CMS_PORT (8080),
# XMR publisher $XMR_PORT (9505, channel "display").
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/stand-ins.cp
cp="target/classes:$(cat target/stand-ins.cp)"
trap 'kill 0' EXIT
java -cp "$cp" stubs.AminoApiServer &
java -cp "$cp" stubs.PhilipsSicpServer &
java -cp "$cp" stubs.SonyIpControlServer &
java -cp "$cp" stubs.CmsServer "${CMS_PORT:-8080}" "${CMS_VERSION:-7}" "${CMS_FILES:-.}" &
java -cp "$cp" stubs.XmrPublisher "${XMR_PORT:-9505}" display </dev/null &
wait
