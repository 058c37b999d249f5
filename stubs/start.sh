#!/usr/bin/env bash
# Starts the stand-ins on loopback: Xvfb with openbox, Debian's chromedriver (as the unprivileged user 'nobody':
# Chromium won't run as root with a sandbox) and the device and cloud stand-in server; lays out a
# working $NS_WDIR (default target/nswdir) with the shipped RDTConfig.dat and the engine's tool
# stand-ins. stubs/stop.sh ends them.
set -euo pipefail
cd "$(dirname "$0")/.."
export NS_WDIR=${NS_WDIR:-$PWD/target/nswdir}
STANDIN_PORT=${STANDIN_PORT:-4723}
CHROMEDRIVER_PORT=${CHROMEDRIVER_PORT:-9515}
DISPLAY_NUM=${DISPLAY_NUM:-99}
PIDS=$PWD/target/standins.pids
mkdir -p target "$NS_WDIR/RDT" "$NS_WDIR/bin" "$NS_WDIR/logs"

sed "s/:4723\//:$STANDIN_PORT\//" src/main/resources/RDTConfig.dat > "$NS_WDIR/RDT/RDTConfig.dat"
cp stubs/tools/JSProfiler.js stubs/tools/puppeteer_devtool.js "$NS_WDIR/RDT/"
ln -sf "$(command -v chromedriver)" "$NS_WDIR/RDT/chromedriver"
cp stubs/bin/nsu_mongodb_admin "$NS_WDIR/bin/"
echo "http://127.0.0.1:$STANDIN_PORT" > "$NS_WDIR/bin/standin_url"
chmod -R a+rwX "$NS_WDIR"

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

Xvfb ":$DISPLAY_NUM" -screen 0 1280x1024x24 -nolisten tcp >target/xvfb.log 2>&1 &
echo $! >> "$PIDS"
sleep 1
# a window manager, without which Chromium can't maximize its window
DISPLAY=":$DISPLAY_NUM" openbox >target/openbox.log 2>&1 &
echo $! >> "$PIDS"
setpriv --reuid=nobody --regid=nogroup --clear-groups env HOME=/tmp DISPLAY=":$DISPLAY_NUM" \
  chromedriver --port="$CHROMEDRIVER_PORT" >target/chromedriver.log 2>&1 &
echo $! >> "$PIDS"
java -cp "target/classes:$(cat target/classpath.txt)" standin.StandInServer "$STANDIN_PORT" \
  "http://127.0.0.1:$CHROMEDRIVER_PORT" stubs/standin/screens >target/standin.log 2>&1 &
echo $! >> "$PIDS"

for url in "http://127.0.0.1:$CHROMEDRIVER_PORT/status" "http://127.0.0.1:$STANDIN_PORT/status"; do
  for i in $(seq 1 100); do
    curl -s -o /dev/null "$url" && break
    sleep 0.2
  done
done
echo "stand-ins started: NS_WDIR=$NS_WDIR, hub http://127.0.0.1:$STANDIN_PORT/wd/hub, chromedriver port $CHROMEDRIVER_PORT"
