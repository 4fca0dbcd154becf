/*
 * Lazily creates one process-wide manager that holds the application context and schedules the
 * PullJobService job.
 */
package com.bradanix.xdsdk.pull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules PullJobService, the periodic job that pulls the SDK's process back up.
 */
public class JobSchedulerManager {
    private static final int JOB_ID = 10162;
    private static JobSchedulerManager instance;
    private final Context ctx;

    private JobSchedulerManager(Context ctx) {
        // Keeps the application context, so the singleton does not keep an Activity alive.
        this.ctx = ctx.getApplicationContext();
    }

    public static synchronized JobSchedulerManager getInstance(Context ctx) {
        // Synchronized so two threads cannot create two instances; the context passed on later
        // calls is ignored.
        if (instance == null) instance = new JobSchedulerManager(ctx);
        return instance;
    }

    public void buildJob() {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Runs every 3,600,000 ms (one hour) on any network, and setPersisted keeps the job across
        // reboots. Scheduling again with the same JOB_ID replaces the earlier job.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PullJobService.class))
                .setPeriodic(60 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
        scheduler.schedule(job);
    }
}
