/*
 * A lazily created singleton TimeProvider that returns System.currentTimeMillis(). getInstance has
 * no synchronization, but the class holds no state, so any instance gives the same result.
 */
package clock;

public class SystemTimeProvider implements TimeProvider {

    private static SystemTimeProvider instance = null;

    public static SystemTimeProvider getInstance() {
        if (instance == null)
            instance = new SystemTimeProvider();
        return instance;
    }

    private SystemTimeProvider() {
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
