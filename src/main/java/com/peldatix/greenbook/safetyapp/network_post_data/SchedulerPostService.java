/*
 * Runs a scheduled job that calls DataManager.sendSavedRegularReportPost on a worker thread and
 * then reports the job finished without asking for a reschedule. onStartJob returns true, so the
 * system keeps the job alive until jobFinished is called. onStopJob sets jobCancelled and asks for
 * a reschedule.
 */
package com.peldatix.greenbook.safetyapp.network_post_data;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.peldatix.greenbook.safetyapp.data_manager.DataManager;

import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SchedulerPostService extends JobService {

    private boolean jobCancelled = false;
    @Override
    public boolean onStartJob(final JobParameters params) {

        doBackGroundWork(params);

        return true;
    }

    private void doBackGroundWork(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked only once, before the send starts, so a stop that arrives
                // during the send does not interrupt it.
                if (jobCancelled) {
                    return;
                }
                DataManager dataManager = new DataManager(getApplicationContext());
                try {
                    dataManager.sendSavedRegularReportPost();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                jobFinished(params, false);
            }
        }).start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        jobCancelled = true;
        jobFinished(params, true);
        return true;
    }

}
