/*
 * Logs each start of the scheduled job and finishes at once.
 */
package com.bradanix.xdsdk.pull;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.bradanix.xdsdk.utils.LogUtil;

/**
 * The periodic job that JobSchedulerManager schedules. Its work is being started: the system
 * starts the SDK's process again to run it (the process is pulled back up), then the job ends.
 */
public class PullJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.d("SDK PullJobService", "process pulled up by job " + params.getJobId());
        // False tells the system the work is already done, so no jobFinished call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped run is not rescheduled.
        return false;
    }
}
