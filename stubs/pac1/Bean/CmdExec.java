/*
 * Stand-in for the load-test engine's command runner (pac1.Bean.CmdExec); the real engine is not
 * available here. Runs "cmd args" through bash (callers put pipes in args) and gives its output lines.
 */
package pac1.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class CmdExec {

  public boolean getResultByCommand(Vector<String> out, String cmd, String args, int cmdType, String user, String password) {
    try {
      Process p = new ProcessBuilder("bash", "-c", cmd + " " + args).redirectErrorStream(true).start();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        while ((line = br.readLine()) != null)
          out.add(line);
      }
      return p.waitFor() == 0;
    } catch (Exception e) {
      Log.stackTraceLog(CmdExec.class.getName(), "getResultByCommand", cmd, args, e.getMessage(), e);
      return false;
    }
  }

  public Vector getResultByCommand(String cmd, String args, int cmdType, String userName, String runAsUser) {
    Vector<String> out = new Vector<>();
    getResultByCommand(out, cmd, args, cmdType, userName, runAsUser);
    return out;
  }
}
