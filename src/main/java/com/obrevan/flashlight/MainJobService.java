/*
 * Job callback that restarts MainService with the from_job_service extra and then schedules the
 * next job, so one-shot jobs form a repeating chain.
 */
package com.obrevan.flashlight;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.obrevan.flashlight.util.DebugLog;

public class MainJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        DebugLog.log("AAA", "onStartJob");
        Intent intent = new Intent(getApplicationContext(), MainService.class)
                .putExtra("from_job_service", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(intent);
        } else {
            getApplicationContext().startService(intent);
        }
        // The job is reported finished without a reschedule request, because scheduleJob below
        // sets up the next run itself.
        jobFinished(jobParameters, false);
        MainService.scheduleJob(getApplicationContext());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        DebugLog.log("AAA", "onStopJob");
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }

}
