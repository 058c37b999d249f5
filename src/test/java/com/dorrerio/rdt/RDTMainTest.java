package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * RDTMain.main, the debug entry point: a cloud Android session that launches the app and clicks
 * twice.
 */
class RDTMainTest {

  @Test
  void mainRunsItsSessionToTheEnd() throws Exception {
    TestEnv.writeConfig("bs", 4723);
    RDTMain.main(new String[0]);
    String partitionDir = TestEnv.NS_WDIR + "/logs/TR1234/" + RDTUtils.getCurrentPartition();
    String[] hars = new File(partitionDir + "/rbu_logs/harp_files").list();
    for (String page : new String[] { "LaunchApp", "Click_1", "Click_2" })
      assertTrue(Arrays.stream(hars).anyMatch(n -> n.startsWith("P_" + page + "+")), page);
    String[] clips = new File(partitionDir + "/rbu_logs/video").list();
    assertEquals(3, clips.length, "the session's video and a clip of each of its two page ids");
    String trace = new String(Files.readAllBytes(Paths.get(TestEnv.NS_WDIR, "logs/TR1234/debug_trace.log")));
    assertTrue(trace.contains("Click action performed pageName - Click_2"));
    assertTrue(new File(TestEnv.NS_WDIR + "/logs/TR1234/ns_logs/CavScriptJavaEngine.log").isFile(), "the engine's log");
  }
}
