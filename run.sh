#!/bin/sh
# Starts the stub gateway (when it is not running yet) and the MIDlet in MicroEmulator's window.
#   ./run.sh                    first emulator, saved data under target/home1
#   ./run.sh target/home2       a second emulator with its own saved data, same gateway
#   ./run.sh stop               stops the gateway (close the emulator windows yourself)
# PICA_PORT sets the gateway's port (default 22246); extra gateway options go in GATEWAY_OPTS.
set -e
cd "$(dirname "$0")"
PORT=${PICA_PORT:-22246}
if [ "$1" = stop ]; then
    [ -f target/gateway.pid ] && kill "$(cat target/gateway.pid)" && rm target/gateway.pid
    exit 0
fi
[ -f target/pica.jar ] || mvn -q package -DskipTests
if [ ! -d target/emulator ]; then
    mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target/emulator
    mvn -q dependency:copy -Dartifact=org.microemu:microemu-jsr-120:2.0.3 -DoutputDirectory=target/emulator
fi
EMU="target/emulator/microemulator-2.0.4.jar"
JSR="target/emulator/microemu-jsr-120-2.0.3.jar"
if [ ! -d target/sms-stub ]; then
    javac --release 8 -nowarn -d target/sms-stub -cp "$EMU:$JSR" stubs/sms/org/microemu/cldc/sms/Connection.java
fi
if ! (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && ! curl -s -o /dev/null "http://127.0.0.1:$PORT/"; then
    java stubs/gateway/Gateway.java --port "$PORT" $GATEWAY_OPTS > target/gateway.log 2>&1 &
    echo $! > target/gateway.pid
    sleep 2
    echo "gateway on 127.0.0.1:$PORT, log in target/gateway.log"
fi
HOME_DIR=$(mkdir -p "${1:-target/home1}" && cd "${1:-target/home1}" && pwd)
cat > target/pica.jad <<JAD
Use-Proxy: ${USE_PROXY:-NO}
Dispatch-Host: 127.0.0.1:$PORT
Proxy-Url: http://127.0.0.1:$PORT
JAD
exec java -Duser.home="$HOME_DIR" -cp "target/sms-stub:$EMU:$JSR" org.microemu.app.Main \
    --appclasspath target/pica.jar pica.Pica --propertiesjad target/pica.jad
