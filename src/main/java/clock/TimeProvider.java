package clock;

/**
 * Source of the current time in milliseconds since the epoch.
 */
public interface TimeProvider {
    long currentTimeMillis();
}
