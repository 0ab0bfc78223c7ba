#!/usr/bin/env bash
# Starts one MIDlet of the suite in MicroEmulator's window:
#   ./start.sh TRVok1 | ImportMidlet | KonfigMidlet
# It builds the suite, and starts once, for all MIDlets, the stand-ins it needs: the vocabulary
# server (stubs/server, port $VOKABEL_PORT) and BlueCove's emulated Bluetooth air (port $BT_PORT).
set -e
cd "$(dirname "$0")"
midlet=${1:-TRVok1}
VOKABEL_PORT=${VOKABEL_PORT:-18080}
BT_PORT=${BT_PORT:-8090}

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
CP=target/classes:$(cat target/classpath.txt)

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! listening "$VOKABEL_PORT"; then
  nohup java -cp "$CP" server.VokabelServer "$VOKABEL_PORT" > target/vokabel-server.log 2>&1 &
fi
if ! listening "$BT_PORT"; then
  nohup java -cp "$CP" com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" > target/bluetooth-air.log 2>&1 &
fi
for i in 1 2 3 4 5 6 7 8 9 10; do
  listening "$VOKABEL_PORT" && listening "$BT_PORT" && break
  sleep 1
done

# MicroEmulator rewrites each MIDlet class with an old ASM that can't read the Java 9 classes of
# multi-release jars (Bouncy Castle's): the JVM gives it their Java 8 classes instead. The
# phone's default encoding is ISO-8859-1.
exec java -Djdk.util.jar.enableMultiRelease=false -Dfile.encoding=ISO-8859-1 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$VOKABEL_PORT" \
  -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
  -cp "$CP" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "$midlet"
