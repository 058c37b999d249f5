// Stand-in for the load-test engine's tool that opens a trace in DevTools; the engine's tool and
// its DevTools server can't be had here. It opens nothing and exits 0.
process.exit(0);
