package speedtest.task;

/**
 * Marker interface
 **/
public interface Measurable {
}
