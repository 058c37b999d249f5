package com.dorrerio.rdt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Lays out the working $NS_WDIR (set by the build) that the tests run in.
 */
public class TestEnv {
  public static final String NS_WDIR = System.getenv("NS_WDIR");

  /**
   * Writes $NS_WDIR/RDT/RDTConfig.dat from the shipped settings, with the given vendor and the
   * stand-in server's port.
   */
  public static void writeConfig(String vendor, int port) throws Exception {
    String conf = new String(Files.readAllBytes(Paths.get("src/main/resources/RDTConfig.dat")), StandardCharsets.UTF_8);
    conf = conf.replace("\"vendor\": \"bs\"", "\"vendor\": \"" + vendor + "\"").replace(":4723/", ":" + port + "/");
    new File(NS_WDIR + "/RDT").mkdirs();
    Files.write(Paths.get(NS_WDIR, "RDT", "RDTConfig.dat"), conf.getBytes(StandardCharsets.UTF_8));
  }
}
