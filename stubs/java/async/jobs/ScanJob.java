/*
 * Stand-in for the async.jobs library (not served): a background thread that runs its listener.
 */
package async.jobs;

public class ScanJob extends Thread {

    private final JobListener listener;

    ScanJob(JobListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onRun(this);
    }
}
