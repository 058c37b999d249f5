package com.dorrerio.rdt.conf;

/**
 * Names of the test parameters that RDTTestConfig.doAdvance_EvalParameter evaluates.
 */
public interface RDTParameters {
  public static final String[] TEST_PARAMETERS = { "device", "platform", "platform_version", "env", "browser",
      "browser_version", "proxy_port", "profiling_enabled", "network" };
}
