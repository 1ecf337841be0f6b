/*
 * Stand-in for the async.jobs library (not served): create(listener).start() runs the listener's
 * onRun on a background thread.
 */
package async.jobs;

public final class JobExecutor {

    private JobExecutor() {
    }

    public static ScanJob create(JobListener listener) {
        return new ScanJob(listener);
    }
}
