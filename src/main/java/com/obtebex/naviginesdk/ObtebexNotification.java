package com.obtebex.naviginesdk;

import android.content.Context;

/**
 * A notification raised when a beacon of an active action is detected.
 */
public class ObtebexNotification
{
  /** Listener for notifications; set it with NavigationHelper.setNotificationListener. */
  public static class Listener
  {
    public void onNotificationReceived(Context context, ObtebexNotification notification)
    {
    }
  }

  ObtebexNotification(int id, String title, String content, String imageUrl, String imageFile)
  {
    this.id = id;
    this.title = title;
    this.content = content;
    this.imageUrl = imageUrl;
    this.imageFile = imageFile;
  }

  public final int id;
  public final String title;
  public final String content;
  public final String imageUrl;
  public final String imageFile;
}
