package app.measure.callback;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out job ids that rise by one from the time of the factory's creation.
 */
public final class JobIdFactory {

  private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

  public long newId() {
    return lastId.incrementAndGet();
  }
}
