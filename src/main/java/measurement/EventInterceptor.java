package measurement;

/** Intercepts events; the dispatch task only sets and compares it. */
public interface EventInterceptor {
}
