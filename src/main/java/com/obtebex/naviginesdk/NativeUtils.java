package com.obtebex.naviginesdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A simple library class which helps with loading dynamic libraries stored in the
 * JAR archive. These libraries usually contain implementation of some methods in
 * native code (using JNI - Java Native Interface).
 */
class NativeUtils
{
  static final String TAG = "OBTEBEX_SDK.NativeUtils";

  /**
   * Loads library from current JAR archive
   * 
   * The file from JAR is copied into the given folder as "libnavigate-jni.so" and then loaded.
   * Method uses String as filename because the pathname is "abstract", not system-dependent.
   * @param path The file path inside JAR as absolute path (beginning with '/'), e.g. /package/File.ext
   * @param sotmpdir The folder where lib will be copied and loaded from
   * @throws IOException If read/write operation fails
   * @throws FileNotFoundException If source file (param path) does not exist
   * @throws IllegalArgumentException If the path is not absolute
   */
  static void loadLibraryFromJar(String path, File sotmpdir) throws IOException
  {
    // The leading slash is required because Class.getResourceAsStream resolves a name without it
    // relative to this class's package.
    if (!path.startsWith("/"))
    {
      Logger.d(TAG, 1, "The path to be absolute (start with '/').");
      throw new IllegalArgumentException("The path to be absolute (start with '/').");
    }
    // Replace any previously copied library file
    File temp = new File(sotmpdir, "libnavigate-jni.so");
    // The target name is fixed, so every call overwrites the same file whatever path is loaded.
    // The delete result is not checked, and FileOutputStream truncates any remaining file anyway.
    if (temp.exists())
      temp.delete();

    // Prepare buffer for data copying
    byte[] buffer = new byte[1024];
    int readBytes;
    // Open and check input stream
    InputStream is = NativeUtils.class.getResourceAsStream(path);
    if (is == null) {
      Logger.d(TAG, 1, "File " + path + " was not found inside JAR.");
      throw new FileNotFoundException("File " + path + " was not found inside JAR.");
    }
    // Open output stream and copy data between source file in JAR and the target file
    OutputStream os;
    try {
        os = new FileOutputStream(temp);
    } catch (IOException e) {
        is.close();
        throw e;
    }
    try {
        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
        while ((readBytes = is.read(buffer)) != -1) {
            os.write(buffer, 0, readBytes);
        }
    } finally {
        // If read/write fails, close streams before throwing an exception
        os.close();
        is.close();
    }
    
    // Finally load the library
    System.load(temp.getAbsolutePath());
  }
  
  /**
   * These methods are implemented in the library loaded above. Calling any of them before it is
   * loaded throws UnsatisfiedLinkError.
   */
  static native void jniInitialize();

  static native String jniLibraryVersion();

  static native int jniLoadArchive(String mapFile, String updateFile, String actionsFile, String tmpDir);
  
  static native void jniCancelArchive();
  
  static native String[] jniZipGetFiles(String archiveFile);
  
  static native int jniZipWriteFile(String archiveFile, String mapFile, byte[] mapData);
  
  static native byte[] jniZipReadFile(String archiveFile, String mapFile);

  static native String jniNavigate(String r);
  
  static native String[] jniGetGraphTags();
  
  static native String jniGetGraphTag();
  
  static native String jniGetGraphDescription(String tag);
  
  static native void jniSetGraphTag(String tag);

  static native double[] jniLocalCoordinates(int pointId, double latitude, double longitude);
  
  static native double[] jniGlobalCoordinates(int pointId, double x, double y);
  
  static native void jniAddTarget(int PointId, float x, float y);

  static native String jniGetTargets();

  static native int jniCountTargets();
  
  static native void jniSetTarget(int index, float x, float y);
  
  static native void jniCancelTargets();
  
  static native String jniMakeRoute(int PointId1, float x1, float y1, int PointId2, float x2, float y2, String options);
  
  static native int[] jniGetCurrentTimeMillis();
}
