/*
 * Stand-in for the load-test engine's session-abort signal; the real engine is not available here.
 * An Error, so that it passes the actions' catch (Exception) blocks and reaches the engine.
 */
package pacJnvmApi;

public class EndSessionError extends Error {
  public EndSessionError(String message) {
    super(message);
  }
}
