package app.stream;

/**
 * Test runner contract: initialization, listener, start and stop.
 */
public interface StreamTester {

  void setListener(StreamEventListener listener);

  boolean init();

  /**
   * All test parameters arrive in this single call rather than being stored beforehand.
   */
  void start(String url, String host, boolean dnsLookup, int numberOfConnections, int timeout,
      long connectionCreationLimit, long downloadLimit, boolean isLooping);

  void stop();

}
