/*
 * Runs a scheduled job that calls a helper to start ProximityLocationService, then about a minute
 * later to stop it, and then finishes with a reschedule request. onStartJob hands the work to a
 * new thread and returns at once, so the job stays open until that thread calls jobFinished. The
 * thread and onStopJob share jobCancelled, and either side may set it to end the loop.
 */
package tech.velridex.sdk;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class MonitoringJobService extends JobService {
    private static final String TAG = "MonitoringJobService";
    /**
     * Volatile, so the worker thread sees a true that onStopJob sets on another thread.
     */
    private volatile boolean jobCancelled = false;
    private int counter = 0;


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        L.d(TAG, "Job started");
        doBackgroundWork(jobParameters);
        // True tells the scheduler the work goes on in the background thread until jobFinished is
        // called.
        return true;
    }

    private void doBackgroundWork(final JobParameters params) {
        L.d(TAG, "doBackgroundWork");
        // A run that ended before leaves the flag and the counter set, so both start over.
        jobCancelled = false;
        counter = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!jobCancelled) {
                    if (counter == 0) {
                        if(!HelpersLocationHelper.isServiceRunning(MonitoringJobService.this,ProximityLocationService.class)) {
                            HelpersLocationHelper.startLocationService(MonitoringJobService.this);
                            Log.d(TAG, "running ProximityLocationService.........");
                        }else Log.d(TAG, "stopped ProximityLocationService.........");

                    }

                    // Trace: on the first pass counter is 0, so the start check runs, counter
                    // becomes 1, and the thread sleeps 60 s. On the second pass the service is
                    // stopped and the flag is set, counter ends at 1, and after another 60 s sleep
                    // the loop exits.
                    if (counter == 1)  {
                        HelpersLocationHelper.stopLocationService(MonitoringJobService.this);
                        counter = 0;
                        jobCancelled = true;
                    }

                    L.d(TAG, "run: " + counter);
                    counter++;

                    try {
                        // onStopJob sets the flag but does not interrupt the thread, so the loop
                        // only sees it after this sleep ends.
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                HelpersLocationHelper.stopLocationService(MonitoringJobService.this);
                L.d(TAG, "Job finished");
                // Passing true asks the scheduler to run the job again later.
                jobFinished(params, true);
            }
        }).start();
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        L.d(TAG, "Job cancelled before completion");
        jobCancelled = true;
        // True asks the scheduler to reschedule the cancelled job.
        return true;
    }
}
