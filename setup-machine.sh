#!/bin/sh
# Installs and starts what the tests, the print service and the configuration window need on a
# Debian machine (run as root): Xvfb, and CUPS with its PDF printer "PDF" (output in $HOME/PDF).
set -e
need=""
command -v xvfb-run >/dev/null || need="$need xvfb xauth"
command -v cupsd >/dev/null && [ -x /usr/lib/cups/backend/cups-pdf ] && command -v lpr >/dev/null || need="$need cups cups-bsd cups-pdf"
[ -z "$need" ] || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need; }
running() { lpstat -r 2>/dev/null | grep -qx "scheduler is running"; }
running || cupsd
for i in 1 2 3 4 5 6 7 8 9 10; do running && break; sleep 1; done
lpstat -p PDF >/dev/null 2>&1 || lpadmin -p PDF -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
