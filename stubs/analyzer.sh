#!/bin/bash
# Stand-in for the haematology analyzer on the serial line. socat makes a pseudo-terminal at
# /tmp/ttyAnalyzer; once the applet opens it (its start takes a few seconds), the other end sends the
# transmission in stubs/sample.astm and prints in hex, one byte a line on stderr, what the applet sends back.
if [ "$1" = --peer ]; then
	sleep 2
	cat "$(dirname "$0")/sample.astm"
	export LC_ALL=C
	while IFS= read -r -d '' -n 1 c; do printf '%02x\n' "'$c" >&2; done
	exit
fi
exec socat pty,raw,echo=0,link=/tmp/ttyAnalyzer,wait-slave EXEC:"$0 --peer"
