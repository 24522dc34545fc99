#!/bin/sh
# Installs what the tests and the configuration window need on a Debian machine (run as root).
set -e
command -v xvfb-run >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb xauth; }
