package com.obtebex.naviginesdk;

import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**The class provides functions for controlling current log level and log file to save log information to.
  * 
  * A logger level defines the sensitivity of a logger.
  * 
  * A logger tag is an entity to name a logging hierarchy. Each tag may have its own log level.
  */

public class Logger
{
  /** Method sets current global log level.
    * @param level New log level
    */
  public static void setLogLevel(int level)
  {
    // Negative levels are clamped to 0. Because d logs only levels above 0, level 0 silences
    // everything.
    mLogLevel = Math.max(level, 0);
  }

  /** Method returns current global log level.
    * @return Current log level.
    */
  public static int getLogLevel()
  {
    return mLogLevel;
  }
  
  /** Method sets file for global logging.
    * @param file File for logging.
    */
  public static void setLogFile(String file)
  {
    mLogFile = file;
  }

  /** Method sets current log level for defined tag.
    * @param tag Tag name
    * @param level New log level
    */
  public static void setLogLevel(String tag, int level)
  {
    // A tag's level replaces the global level for that tag, even when it is lower. tag must not be
    // null, since TreeMap rejects null keys.
    mTagMap.put(tag, Math.max(level, 0));
  }
  
  /**
    * Logs a message if its level does not exceed the level set for the tag (or the global level),
    * and appends it to the log file if one is set.
    */
  public static void d(String tag, int level, String text)
  {
    // Example: with global level 1 and tag level 3, levels 1 to 3 are logged for that tag and only
    // level 1 for other tags. Every logged message goes to Log.i whatever its level.
    Integer maxLevel = mLogLevel;
    if (mTagMap.containsKey(tag)) {
      maxLevel = mTagMap.get(tag);
    }
    if (level > 0 && level <= maxLevel) {
      Log.i(tag, text);
      if (mLogFile != null) {
        long millis = System.currentTimeMillis();
        text = String.format(Locale.ENGLISH, "[%s - %s]: %s\n", ObtebexSDK.timeToString(millis), tag, text);
        ObtebexSDK.logMessage(mLogFile, text, true);
      }
    }
  }

  private static int mLogLevel = 1;
  private static String mLogFile;
  private static Map<String, Integer> mTagMap = new TreeMap<String, Integer>();
}
