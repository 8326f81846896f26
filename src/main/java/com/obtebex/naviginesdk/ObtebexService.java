package com.obtebex.naviginesdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started service (below API 26) that keeps the SDK running in the background.
 */
public class ObtebexService extends Service
{
  private static boolean mStarted = false;

  static void startService(Context context)
  {
    context.startService(new Intent(context, ObtebexService.class));
  }

  static void stopService(Context context)
  {
    context.stopService(new Intent(context, ObtebexService.class));
  }

  static boolean isStarted(Context context)
  {
    return mStarted;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    mStarted = true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (ObtebexSDK.getNavigation() == null)
      ObtebexSDK.initialize(this, ObtebexSDK.getParameter(this, "user_hash", ""),
                                  ObtebexSDK.getParameter(this, "server_url", ""));
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    mStarted = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
