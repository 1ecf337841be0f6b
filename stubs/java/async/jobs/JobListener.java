/*
 * Stand-in for the async.jobs library (not served): the work a ScanJob runs.
 */
package async.jobs;

public interface JobListener {
    void onRun(ScanJob job);
}
