package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.*;

import com.dorrerio.rdt.util.RDTUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * RDTMain.main, the debug entry point: a cloud Android session that launches the app and clicks
 * twice, then ends its JVM.
 */
class RDTMainTest {

  @Test
  void mainRunsItsSessionToTheEnd() throws Exception {
    TestEnv.writeConfig("bs", 4723);
    // run as a user runs it, in its own JVM, which must end by itself
    Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), RDTMain.class.getName())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertTrue(run.waitFor(3, TimeUnit.MINUTES), "RDTMain.main ends after its test");
    assertEquals(0, run.exitValue());
    // the test id that the session set in its own JVM, under which its partition is read
    RDTMain.testRunNum = 1234;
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
