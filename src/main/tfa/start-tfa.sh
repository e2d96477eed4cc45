#!/bin/sh
# Lays the template tfa_home into <dir> (unless already there) and starts the TFA daemon
# oracle.rat.tfa.TFAMain in the background, logging to <dir>/tfamain.out.
#   <dir>/tfa_home   TFA_HOME and DATA_DIR
#   <dir>/diag       DIAG_DIR (daemon logs)
#   <dir>            AHF_HOME, with install.properties, common/ and repository/
#   <dir>/.tfa/tfa.install.properties, read with ORA_TFA_USER_HOME=<dir> (no /etc/init.d/init.tfa)
# Classpath: $TFA_CLASSPATH, default target/classes and target/lib of this project.
set -e
[ $# -eq 1 ] || { echo "usage: $0 <dir>" >&2; exit 2; }
mkdir -p "$1"
DIR=$(cd "$1" && pwd)
ROOT=$(cd "$(dirname "$0")/../../.." && pwd)
CP=${TFA_CLASSPATH:-$ROOT/target/classes:$ROOT/target/lib/*}
BIN=${JAVA_HOME:+$JAVA_HOME/bin/}
T=$DIR/tfa_home
getent hosts "$(hostname)" >/dev/null || echo "warning: host name $(hostname) does not resolve (see /etc/hosts); the daemon needs it" >&2

if [ ! -d "$T" ]; then
	cp -R "$ROOT/src/main/tfa/tfa_home" "$T"
	mkdir -p "$T/install" "$T/output/inventory" "$T/database/BERKELEY_JE_DB" "$DIR/diag/tfactl" "$DIR/.tfa"
	chmod 1777 "$DIR/diag/tfactl"	# each user's client logs to its own tfactl/user_<user>
	echo "DAEMON_OWNER=$(id -un)" >> "$T/tfa_setup.txt"
	[ -z "$CRS_HOME" ] || echo "CRS_HOME=$CRS_HOME" >> "$T/tfa_setup.txt"	# cluster software, e.g. stubs/crs
	[ -z "$ENV_TYPE" ] || sed -i "s/^ENV_TYPE=.*/ENV_TYPE=$ENV_TYPE/" "$T/tfa_setup.txt"	# e.g. DBCS: the ISA profiles with telemetry
	printf 'AHF_HOME=%s\nDATA_DIR=%s\nDIAG_DIR=%s\n' "$DIR" "$T" "$DIR/diag" > "$DIR/.tfa/tfa.install.properties"
	# AHF install properties: every key must name a directory; REPOSITORY holds collections
	mkdir -p "$DIR/common" "$DIR/repository/suptools/ddu/user_root"	# user_root: telemetry JSON and mini collections
	JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
	PY=$(dirname "$(dirname "$(command -v python3 || echo /usr/bin/python3)")")
	printf 'JAVA_HOME=%s\nPYTHON_HOME=%s\nCOMMON_DATA_DIR=%s\nDIAG_DIR=%s\nREPOSITORY=%s\n' \
		"$JH" "$PY" "$DIR/common" "$DIR/diag" "$DIR/repository" > "$DIR/install.properties"

	# Each JKS holds its own RSA key and the peer's certificate; one random password for all.
	PW=$(od -An -N18 -tx1 /dev/urandom | tr -d ' \n')
	for side in server client; do
		"${BIN}keytool" -genkeypair -alias $side -keyalg RSA -keysize 2048 -validity 365 \
			-dname "CN=$(hostname), OU=tfa $side" -storetype JKS -keystore "$T/$side.jks" \
			-storepass "$PW" -keypass "$PW" 2>/dev/null
		"${BIN}keytool" -exportcert -alias $side -keystore "$T/$side.jks" -storepass "$PW" \
			-file "$T/$side.cer" 2>/dev/null
	done
	"${BIN}keytool" -importcert -noprompt -alias server -file "$T/server.cer" -keystore "$T/client.jks" -storepass "$PW" 2>/dev/null
	"${BIN}keytool" -importcert -noprompt -alias client -file "$T/client.cer" -keystore "$T/server.jks" -storepass "$PW" 2>/dev/null
	rm -f "$T/server.cer" "$T/client.cer"
	# ssl.properties with the password encrypted by EncryptionUtil, sslKey=1
	"${BIN}java" -cp "$CP" oracle.rat.tfa.util.WriteSSLConfig "$T" "$PW" 1 >/dev/null
	chmod 600 "$T/server.jks" "$T/client.jks" "$T/internal/ssl.properties"
fi

if kill -0 "$(cat "$T/internal/.pidfile" 2>/dev/null)" 2>/dev/null; then
	echo "TFA daemon already running: pid $(cat "$T/internal/.pidfile"), port $(cat "$T/internal/port.txt")" >&2
	exit 1
fi
echo start > "$T/internal/runstatus.txt"
rm -f "$T/internal/port.txt"
ORA_TFA_USER_HOME=$DIR nohup "${BIN}java" -cp "$CP" oracle.rat.tfa.TFAMain "$T" >> "$DIR/tfamain.out" 2>&1 &
PID=$!

# Wait until the port written to port.txt listens (the daemon first writes a usable port, then its own).
i=0
while :; do
	PORT=$(cat "$T/internal/port.txt" 2>/dev/null || true)
	if [ -n "$PORT" ] && cat /proc/net/tcp /proc/net/tcp6 2>/dev/null |
		awk -v p=$(printf ':%04X' "$PORT") '$4 == "0A" && substr($2, length($2) - 4) == p { f = 1 } END { exit !f }'; then
		break
	fi
	if ! kill -0 $PID 2>/dev/null || [ $i -ge 120 ]; then
		echo "TFA daemon did not start; see $DIR/tfamain.out and $DIR/diag" >&2
		exit 1
	fi
	i=$((i + 1))
	sleep 1
done

echo "TFA daemon started: pid $PID, port $PORT"
echo "Client: ORA_TFA_USER_HOME=$DIR java -cp '$CP' oracle.rat.tfa.CommandLine -tfaHome $T -port $PORT checkTFAMain"
echo "Stop:   echo stop > $T/internal/runstatus.txt"
