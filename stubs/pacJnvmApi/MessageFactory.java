/*
 * Stand-in for the load-test engine's message factory; the real engine is not available here.
 * RDT only creates it and hands it to NSApi.
 */
package pacJnvmApi;

public class MessageFactory {
}
