package com.obtebex.naviginesdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Periodic job (API 26+) that wakes the SDK every "obtebex_service_wakeup_interval" seconds for
 * "obtebex_service_wakeup_timeout" seconds.
 */
public class ObtebexJobService extends JobService
{
  public static final String TAG = "OBTEBEX_SDK.ObtebexJobService";
  static final int JOB_ID = 0x0B7EBE;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private Runnable mFinishRunnable = null;
  private boolean mStartedSdk = false;    // The SDK is finished at the end of the job only if this job started it

  private static JobScheduler getScheduler(Context context)
  {
    return (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  static void startService(Context context)
  {
    long interval = 1000L * ObtebexSDK.getParameter(context, "obtebex_service_wakeup_interval", 900);
    JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, ObtebexJobService.class))
                    .setPeriodic(interval)
                    .build();
    getScheduler(context).schedule(job);
  }

  static boolean isStarted(Context context)
  {
    return getScheduler(context).getPendingJob(JOB_ID) != null;
  }

  static void stopService(Context context)
  {
    getScheduler(context).cancel(JOB_ID);
  }

  @Override
  public boolean onStartJob(final JobParameters params)
  {
    mStartedSdk = ObtebexSDK.getNavigation() == null &&
                  ObtebexSDK.initialize(this, ObtebexSDK.getParameter(this, "user_hash", ""),
                                              ObtebexSDK.getParameter(this, "server_url", ""));
    Logger.d(TAG, 2, "Job started, SDK started: " + mStartedSdk);
    mFinishRunnable = new Runnable() {
      @Override
      public void run() {
        if (mStartedSdk) ObtebexSDK.finish();
        jobFinished(params, false);
      }
    };
    mHandler.postDelayed(mFinishRunnable, 1000L * ObtebexSDK.getParameter(this, "obtebex_service_wakeup_timeout", 60));
    return true;
  }

  /** The system stopped the job: no jobFinished is owed, only the SDK this job started is finished. */
  @Override
  public boolean onStopJob(JobParameters params)
  {
    mHandler.removeCallbacks(mFinishRunnable);
    if (mStartedSdk) ObtebexSDK.finish();
    return false;
  }
}
