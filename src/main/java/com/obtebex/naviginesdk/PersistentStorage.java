package com.obtebex.naviginesdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Time-stamped messages kept in SharedPreferences "ObtebexSDK.PersistentStorage.<name>", at most
 * limit of them; the oldest are dropped first. Changes reach the storage on sync().
 */
class PersistentStorage
{
  private final SharedPreferences mPreferences;
  private final int mLimit;
  // Keys are "<13-digit time>:<sequence>", so their string order is the time order, and
  // "<time>;" sorts after every key of that time
  private final TreeMap<String, String> mMessages = new TreeMap<String, String>();
  private long mSequence = 0;

  PersistentStorage(Context context, String name, int limit)
  {
    mPreferences = context.getSharedPreferences("ObtebexSDK.PersistentStorage." + name, Context.MODE_PRIVATE);
    mLimit = limit;
    for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet())
      mMessages.put(entry.getKey(), String.valueOf(entry.getValue()));
  }

  private static String timeKey(long time)
  {
    return String.format(Locale.ENGLISH, "%013d", time);
  }

  synchronized void addMessage(String message)
  {
    mMessages.put(timeKey(ObtebexSDK.currentTimeMillis()) + ":" + (mSequence++), message);
    while (mMessages.size() > mLimit)
      mMessages.pollFirstEntry();
  }

  /** Messages stamped from..to (inclusive), oldest first. */
  synchronized List<String> getMessages(long from, long to)
  {
    return new ArrayList<String>(mMessages.subMap(timeKey(from), timeKey(to) + ";").values());
  }

  /** Removes messages stamped from..to (inclusive). */
  synchronized void removeMessages(long from, long to)
  {
    mMessages.subMap(timeKey(from), timeKey(to) + ";").clear();
  }

  synchronized int size()
  {
    return mMessages.size();
  }

  synchronized void sync()
  {
    SharedPreferences.Editor editor = mPreferences.edit().clear();
    for (Map.Entry<String, String> entry : mMessages.entrySet())
      editor.putString(entry.getKey(), entry.getValue());
    ObtebexSDK.commit(editor);
  }
}
