// Stand-in for the load-test engine's JS profiler (node JSProfiler.js <trace.json> <trace.json.gz>);
// the engine's tool can't be had here. On SIGTERM it writes a Chrome trace-event JSON of its own
// start and stop to the first path, gzip'd to the second, then exits.
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const [jsonFile, gzFile] = process.argv.slice(2);
const start = Date.now();
process.on('SIGTERM', () => {
  const event = (name, ph, ms) => ({ name, ph, ts: ms * 1000, pid: process.pid, tid: 1, cat: 'rdt' });
  const trace = JSON.stringify({ traceEvents: [event('Profiling', 'B', start), event('Profiling', 'E', Date.now())] });
  fs.mkdirSync(path.dirname(jsonFile), { recursive: true });
  fs.mkdirSync(path.dirname(gzFile), { recursive: true });
  fs.writeFileSync(jsonFile, trace);
  fs.writeFileSync(gzFile, zlib.gzipSync(trace));
  process.exit(0);
});
setInterval(() => {}, 1000);
