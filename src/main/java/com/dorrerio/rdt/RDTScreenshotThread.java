package com.dorrerio.rdt;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.Log;

import pacJnvmApi.NSApi;

/**
 * Saves a screenshot of the device's screen every captureSnapDelay milliseconds, while running,
 * into a folder of its own under the test run's logs.
 */
public class RDTScreenshotThread extends Thread {
  private RemoteWebDriver driver;
  private int captureSnapDelay;
  private volatile boolean running = false;
  private File snapDir;

  public RDTScreenshotThread(NSApi nsApi, RemoteWebDriver driver, int captureSnapDelay) {
    this.driver = driver;
    this.captureSnapDelay = captureSnapDelay;
    this.snapDir = new File(RDTConstant.NS_WDIR + "/logs/TR" + nsApi.ns_get_testid() + "/rdt_screenshots/" + nsApi.ns_get_nvmid() + "_"
        + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + getId());
    setDaemon(true);
  }

  /**
   * Starts capturing; a second call, from a later launch in the same session, leaves the running
   * thread alone.
   */
  @Override
  public synchronized void start() {
    if (getState() != State.NEW)
      return;
    running = true;
    super.start();
  }

  @Override
  public void run() {
    int snapNum = 0;
    snapDir.mkdirs();
    while (running) {
      try {
        byte[] snap = driver.getScreenshotAs(OutputType.BYTES);
        if (running)
          FileUtils.writeByteArrayToFile(new File(snapDir, "snap_" + (snapNum++) + "_" + System.currentTimeMillis() + ".png"), snap);
        Thread.sleep(captureSnapDelay);
      } catch (InterruptedException e) {
        break;
      } catch (Exception e) {
        if (running)
          Log.stackTraceLog(RDTScreenshotThread.class.getName(), "run", "", "", e.getMessage(), e);
      }
    }
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  /**
   * Deletes the screenshots that this thread saved.
   */
  public void removeScreenShots() {
    try {
      join(5000);
      FileUtils.deleteDirectory(snapDir);
    } catch (Exception e) {
      Log.stackTraceLog(RDTScreenshotThread.class.getName(), "removeScreenShots", "", "", e.getMessage(), e);
    }
  }
}
