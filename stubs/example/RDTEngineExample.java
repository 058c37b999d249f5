/*
 * Plays the load-test engine's part, which can't be had here: reads a session's properties and a
 * steps file, runs init_rdt_session, the steps and exit_rdt_session through RDTMain as the
 * engine's script does, and prints each call's result, what the engine received and the files
 * written under $NS_WDIR.
 *
 * Properties: mode, deviceType, testApp, appPackage, appActivity, otherApps (comma-separated),
 * browserExtensions (comma-separated), capability.<name>, param.<name> for the test parameters, and
 * endSessionOnFailure=true to have the engine end the session on a failed page or assertion.
 * Steps: one RDTMain call a line, its arguments separated by '|', e.g.
 * ns_click|2|Login|ID=com.adesso.movee:id/login ; lines starting with "#" are skipped.
 * ns_get_remote_debug_driver|host:port first starts a Chromium with remote debugging there.
 */
package example;

import com.dorrerio.rdt.RDTMain;
import com.dorrerio.rdt.conf.RDTTestConfig;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import pacJnvmApi.EndSessionError;
import pacJnvmApi.MessageFactory;
import pacJnvmApi.NSApi;

public class RDTEngineExample {

  private static Object remoteDriver = null;
  private static Process chromium = null;

  /**
   * Plays the session, then ends the JVM, which a session's proxy would otherwise keep alive:
   * status 0 when the run got to its end, 1 when a step threw.
   */
  public static void main(String[] args) {
    try {
      play(args);
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }
    System.exit(0);
  }

  private static void play(String[] args) throws Exception {
    Properties props = new Properties();
    try (FileReader reader = new FileReader(args[0])) {
      props.load(reader);
    }
    List<String> steps = Files.readAllLines(Paths.get(args[1]));

    RDTTestConfig.RDTTestConfigBuilder builder = RDTTestConfig.builder()
        .mode(Integer.parseInt(props.getProperty("mode", "1")))
        .deviceType(Integer.parseInt(props.getProperty("deviceType", "0")))
        .testApp(props.getProperty("testApp"));
    for (String app : props.getProperty("otherApps", "").split(","))
      if (!app.isBlank())
        builder.addOtherApp(app.trim());
    for (String ext : props.getProperty("browserExtensions", "").split(","))
      if (!ext.isBlank())
        builder.addBrowserExtension(ext.trim());
    NSApi nsApi = new NSApi();
    nsApi.messageFactory = new MessageFactory();
    nsApi.endSessionOnPageFailure = Boolean.parseBoolean(props.getProperty("endSessionOnFailure"));
    for (String key : props.stringPropertyNames()) {
      if (key.startsWith("capability."))
        builder.addCapability(key.substring("capability.".length()), props.getProperty(key));
      else if (key.startsWith("param."))
        nsApi.parameters.put(key.substring("param.".length()), props.getProperty(key));
    }
    RDTTestConfig testConfig = builder.build();
    testConfig.setAppPackage(props.getProperty("appPackage"));
    testConfig.setAppActivity(props.getProperty("appActivity"));

    RDTMain main = new RDTMain();
    System.out.println("init_rdt_session -> " + main.init_rdt_session(testConfig, nsApi));
    try {
      for (String step : steps) {
        if (step.isBlank() || step.startsWith("#"))
          continue;
        String[] f = step.split("\\|");
        String line = f[0] + " " + Arrays.toString(Arrays.copyOfRange(f, 1, f.length)) + " -> ";
        try {
          System.out.println(line + toText(run(main, f)));
        } catch (EndSessionError | AssertionError e) {
          System.out.println(line + "session ended: " + e.getMessage());
          break;
        }
      }
    } finally {
      System.out.println("exit_rdt_session -> " + main.exit_rdt_session());
      if (chromium != null)
        chromium.destroy();
    }
    System.out.println("stats sent: ");
    nsApi.rbuStats.forEach(s -> System.out.println("  " + s));
    System.out.println("assertion statuses: " + nsApi.assertStatus);
    System.out.println("page ends: " + nsApi.pageEnds);
    System.out.println("files under " + System.getenv("NS_WDIR") + "/logs:");
    try (Stream<Path> files = Files.walk(Paths.get(System.getenv("NS_WDIR"), "logs"))) {
      files.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + p));
    }
  }

  private static Object run(RDTMain main, String[] f) throws Exception {
    String[] opts = f.length > 3 ? Arrays.copyOfRange(f, 3, f.length) : new String[0];
    String[] all = Arrays.copyOfRange(f, 1, f.length);
    switch (f[0]) {
      case "ns_launch_app": return main.ns_launch_app(Integer.parseInt(f[1]), f[2], opts);
      case "ns_open_url": return main.ns_open_url(Integer.parseInt(f[1]), f[2], opts);
      case "ns_click": return main.ns_click(Integer.parseInt(f[1]), f[2], opts);
      case "ns_send_keys": return main.ns_send_keys(Integer.parseInt(f[1]), f[2], opts);
      case "ns_swipe": return main.ns_swipe(Integer.parseInt(f[1]), f[2], opts);
      case "ns_scroll": return main.ns_scroll(Integer.parseInt(f[1]), f[2], opts);
      case "ns_switch_to_portrait": return main.ns_switch_to_portrait(Integer.parseInt(f[1]), f[2], opts);
      case "ns_switch_to_landscape": return main.ns_switch_to_landscape(Integer.parseInt(f[1]), f[2], opts);
      case "ns_hide_keyboard": return main.ns_hide_keyboard(Integer.parseInt(f[1]), f[2], opts);
      case "ns_navigate_back": return main.ns_navigate_back(Integer.parseInt(f[1]), f[2], opts);
      case "ns_waitfor_element": return main.ns_waitfor_element(all);
      case "ns_find_element": return main.ns_find_element(all);
      case "ns_assert": return main.ns_assert(f[1], Arrays.copyOfRange(f, 2, f.length));
      case "getPageInfoForEndPage": return main.getPageInfoForEndPage(Integer.parseInt(f[1]));
      case "ns_get_remote_debug_driver": return attach(main, f[1]);
      case "ns_quit_browser_driver": main.ns_quit_browser_driver(remoteDriver); return "quit";
      default: throw new IllegalArgumentException("unknown step " + f[0]);
    }
  }

  /**
   * Starts a Chromium with remote debugging on the loopback host:port given, attaches the remote
   * debug driver to it and answers the attached page's title.
   */
  private static Object attach(RDTMain main, String hostWithPort) throws Exception {
    String port = hostWithPort.substring(hostWithPort.lastIndexOf(':') + 1);
    chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
        "--disable-background-networking", "--disable-component-update", "--disable-sync", "--remote-debugging-address=127.0.0.1",
        "--remote-debugging-port=" + port, "--user-data-dir=" + Files.createTempDirectory("rdt-chromium"),
        "data:text/html,<title>Attached page</title>").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    for (int i = 0; i < 50 && remoteDriver == null; i++) {
      Thread.sleep(200);
      remoteDriver = main.ns_get_remote_debug_driver(hostWithPort);
    }
    return "title: " + ((org.openqa.selenium.WebDriver) remoteDriver).getTitle();
  }

  private static String toText(Object result) {
    return result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
  }
}
