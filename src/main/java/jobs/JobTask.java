/*
 * Wraps the object hosting a job, kept as an untyped reference.
 */
package jobs;

public class JobTask {
    public final Object host;

    public JobTask(Object host) {
        this.host = host;
    }
}
