package util;

/** The system clock; callers read System.currentTimeMillis themselves. */
public class DefaultClock {
}
