/*
 * Runs HTTP work on background threads and lets callers poll it by an integer id. Each start
 * method builds a LoaderTask thread, registers it in a shared id map under the class lock, starts
 * it and returns the id. Callers then read progress (0 to 100), a negative error code with a
 * message, the target file or an in-memory body through the getters. A task stays in the map until
 * stopLoader interrupts it and moves it to the stopped list, which clearTasks drains by joining
 * one thread per call. Location download and upload tasks start nested GET and POST tasks
 * themselves, poll them every 100 ms and check the fetched archive before replacing the location
 * file.
 */
package com.obtebex.naviginesdk;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

public class NetworkUtils {
    private static final String TAG = "OBTEBEX_SDK.NetworkUtils";

	/**
	 * Error codes are stored into a task's state, so each one sits below -999. That keeps them
	 * apart from progress values 0 to 100, from the -1 returned for an unknown id, and from the
	 * negated HTTP status a failed request stores (404 becomes -404).
	 */
	static public final int ERROR_CANCELLED        = -1000;
	static public final int ERROR_INVALID_PARAMS   = -1010;
	static public final int ERROR_INVALID_RESPONSE = -1020;
	static public final int ERROR_INVALID_URL      = -1030;
	static public final int ERROR_INVALID_ARCHIVE  = -1035;
	static public final int ERROR_UNKNOWN_HOST     = -1040;
	static public final int ERROR_UNKNOWN_LOCATION = -1050;
	static public final int ERROR_SOCKET_TIMEOUT   = -1060;
	static public final int ERROR_SSL              = -1070;
	static public final int ERROR_IO               = -1080;
	static public final int ERROR_ACCESS           = -1090;
	static public final int ERROR_OTHER            = -1199;
	
	//---------------------------------------------------------------------
    // Generate random string
    //---------------------------------------------------------------------
    private static Random mRandom = new Random();

    /**
     * Draws each symbol from 62 values: 0 to 9 become digits, 10 to 35 become 'A' to 'Z', and 36
     * to 61 become 'a' to 'z'. For example, 12 gives 'C' and 40 gives 'e'. The result serves as a
     * multipart boundary, so it holds only letters and digits.
     */
    private static String getRandomString(int count) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < count; i++) {
            int letter = mRandom.nextInt(10 + 26 + 26);
            if (letter < 10) buf.append(String.valueOf(letter));
            else if (letter < 10 + 26) buf.append((char)('A' + letter - 10));
            else if (letter < 10 + 26 + 26) buf.append((char)('a' + letter - 10 - 26));
        }
        return buf.toString();
    }
    
	//---------------------------------------------------------------------
	// GET_REQUEST
	//---------------------------------------------------------------------
	static public int startGetRequest(String url, String file) {
		// Creation only records the parameters; the task is registered before it starts and before
		// the id is returned, so the id resolves as soon as the caller has it.
		LoaderTask task = LoaderTask.createGetRequest(url, file);
		int loaderId = task.getLoaderId();
		
		synchronized(NetworkUtils.class) {
    	    mTasks.put(loaderId, task);
		}
		
		task.start();
		return loaderId;
	}
	
	//---------------------------------------------------------------------
	// POST_REQUEST
	//---------------------------------------------------------------------
	static public int startPostRequest(String url, String contentType, byte[] contentData, String file) {
		// createPostRequest copies contentData, so the caller may reuse its array once this call
		// returns.
		LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentData, file);
		int loaderId = task.getLoaderId();
		
		synchronized(NetworkUtils.class) {
    	    mTasks.put(loaderId, task);
		}
		
		task.start();
		return loaderId;
	}
	
	static public int startPostMultipartRequest(String url, Map<String, String> postFields, String file) {
		// Builds a multipart/form-data body in memory. Each map entry becomes one part, opened by
		// '--' plus a 16-symbol random boundary, with CRLF line ends, and a final '--boundary--'
		// line closes the body. The map's iteration order sets the part order.
		String boundString = getRandomString(16);
		
        StringBuilder buffer = new StringBuilder();
        for(Map.Entry<String, String> entry: postFields.entrySet()) {
            String fieldName = entry.getKey();
            String fieldValue = entry.getValue();
            
            buffer.append(String.format(Locale.ENGLISH,
                "--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n",
                boundString, fieldName, fieldValue));
        }
        buffer.append(String.format(Locale.ENGLISH, "--%s--\r\n", boundString));
        
		String contentType = "multipart/form-data; boundary=" + boundString;
        // getBytes without a charset encodes with the platform default charset.
        byte[] contentData = buffer.toString().getBytes();
        LoaderTask task = LoaderTask.createPostRequest(url, contentType, contentData, file);
        
		int loaderId = task.getLoaderId();
		
		synchronized(NetworkUtils.class) {
    	    mTasks.put(task.getLoaderId(), task);
		}
		
		task.start();
		return loaderId;
	}
	
	//---------------------------------------------------------------------
	// LOCATION_DOWNLOAD
	//---------------------------------------------------------------------
	static public int startLocationDownload(int locationId) {
		// Ids below 1 are rejected with -1, which no real loader id can equal because ids start at
		// 1. A valid id is turned into the '#<id>' name, so 42 becomes '#42', and both overloads
		// share the name path.
		if (locationId <= 0) {
            Logger.d(TAG, 1, "Invalid location id");
			return -1;
		}
		return startLocationDownload("#" + locationId);
	}
	
	static public int startLocationDownload(String locationName) {
		// Any non-null name is accepted here; inside the task, a '#<digits>' name is resolved by
		// id and anything else by a list lookup.
		if (locationName == null) {
            Logger.d(TAG, 1, "Invalid location");
			return -1;
		}
		
		LoaderTask task = LoaderTask.createLocationDownload(locationName);
		int loaderId = task.getLoaderId();
		
		synchronized(NetworkUtils.class) {
    	    mTasks.put(loaderId, task);
		}
		
		task.start();
		return loaderId;
	}
	
	//---------------------------------------------------------------------
	// LOCATION_UPLOAD
	//---------------------------------------------------------------------
	static public int startLocationUpload(int locationId) {
		// Same mapping as for downloads: 7 becomes '#7', and ids below 1 return -1 without
		// starting a thread.
		if (locationId <= 0) {
            Logger.d(TAG, 1, "Invalid location id");
			return -1;
		}
		return startLocationUpload("#" + locationId);
	}
	
	static public int startLocationUpload(String locationName) {
		if (locationName == null) {
            Logger.d(TAG, 1, "Invalid location");
			return -1;
		}
		
		LoaderTask task = LoaderTask.createLocationUpload(locationName);
		int loaderId = task.getLoaderId();
		
		synchronized(NetworkUtils.class) {
    	    mTasks.put(loaderId, task);
		}
		
		task.start();
		return loaderId;
	}
	
	//---------------------------------------------------------------------
	// Utilities
	//---------------------------------------------------------------------
	static public int getLoaderState(int loaderId) {
		// The getters below read the map under the lock and query the task outside it. A task
		// removed by stopLoader reads as absent, so its state turns to -1 and its error, file and
		// response to null.
		LoaderTask task;
		
		synchronized(NetworkUtils.class) {
    	    task = mTasks.get(loaderId);
		}
		
		// State is 0 before connecting, 1 to 99 while data moves, 100 when done, or a negative
		// error code; -1 here also means the id is not in the active map.
		return (task == null)? -1 : task.getLoaderState();
	}
	
	static public String getLoaderError(int loaderId) {
		LoaderTask task;
		
		synchronized(NetworkUtils.class) {
    	    task = mTasks.get(loaderId);
		}
		
		return (task == null)? null : task.getError();
	}
	
	static public String getLoaderFile(int loaderId) {
		LoaderTask task;
		
		synchronized(NetworkUtils.class) {
    	    task = mTasks.get(loaderId);
		}
		
		return (task == null)? null : task.getFile();
	}
	
	static public byte[] getLoaderResponse(int loaderId) {
		LoaderTask task;
		
		synchronized(NetworkUtils.class) {
    		task = mTasks.get(loaderId);
		}
		
		// Only tasks started without a target file fill a response, and a copy is returned; file
		// downloads leave it null.
		return (task == null)? null : task.getResponse();
	}
	
	static public int getLoaderTime(int loaderId) {
		LoaderTask task;
		
		synchronized(NetworkUtils.class) {
    		task = mTasks.get(loaderId);
		}
		
		// Elapsed milliseconds since the task object was built; the count keeps running after the
		// task has finished.
		return (task == null)? -1 : task.getTime();
	}
	
	//---------------------------------------------------------------------
	// Cleanup resources
	//---------------------------------------------------------------------
	static public void stopAllLoaders() {
		// Keys are copied under the lock, and each stopLoader call takes the lock again, so the
		// map is never iterated while it is being changed.
		Object[] keys;
		synchronized(NetworkUtils.class) {
			keys = mTasks.keySet().toArray();
		}
		for(int i = 0; i < keys.length; i++) {
			stopLoader((Integer)keys[i]);
		}
	}
	
	static public void stopLoader(int loaderId) {
		// Interrupting only sets a flag that the task checks between steps, so the thread may keep
		// running for a while. It is therefore parked in the stopped list for clearTasks to join.
		// After this call the id no longer resolves, so read the state and error first.
		synchronized(NetworkUtils.class) {
    		LoaderTask task = mTasks.get(loaderId);
    		if (task != null) {
                Logger.d(TAG, 3, "LoaderTask #" + loaderId + ": stopped");
    			task.interrupt();
    			mTasks.remove(loaderId);
    			mStoppedTasks.add(task);
    		}
		}
	}
	
    /**
     * Sends one zone listener event on a new thread and returns at once. The caller gets no
     * result: success or a non-200 status is only logged. authCode is sent as given in the
     * Authorization header.
     */
    static public void doPostZoneListenerEventsBy(final String urlStr, final String authCode, final String userId, final String type, final String data)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String query = "";
                HttpURLConnection httpConn = null;

                try {
                    URL url = new URL(urlStr);
                    httpConn = (HttpURLConnection) url.openConnection();

                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setRequestProperty("Authorization", authCode);
                    OutputStream os = new BufferedOutputStream(httpConn.getOutputStream());

                    // Uri.Builder percent-encodes each value, so the body is a URL-encoded form in
                    // the shape type=..&data=..&appUserId=...
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("type", type)
                            .appendQueryParameter("data", data)
                            .appendQueryParameter("appUserId", userId);
                    query = builder.build().getEncodedQuery();

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // getOutputStream has already opened the connection, so connect changes
                    // nothing here; getResponseCode waits for the reply.
                    httpConn.connect();
                    int status = httpConn.getResponseCode();

                    if (status != HttpURLConnection.HTTP_OK) {
                        Logger.d(TAG, 2, "POST Zone Listener: Error while uploading data!");
                    }
                    else {
                        Logger.d(TAG, 2, "POST Zone Listener: Data uploaded!");
                    }
                }
                catch (Exception e) {
                    // Any failure, a bad URL included, is only logged; finally still disconnects
                    // if a connection was opened.
                    Logger.d(TAG, 1, android.util.Log.getStackTraceString(e));
                }
                finally
                {
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }

            }
        });
        thread.start();
    }

	/**
	 * Scans the stopped list for the first thread that has ended; if none has, the loop stops on
	 * the last entry, so a non-empty list always yields one task. That task is joined for at most
	 * 100 ms and removed whether or not it ended. Repeated calls drain the list one entry at a
	 * time, and an empty list does nothing.
	 */
	static public void clearTasks()
	{
	    LoaderTask task = null;
	    int i = 0;
        synchronized(NetworkUtils.class) {
            for(i = 0; i < mStoppedTasks.size(); i++){
                task = mStoppedTasks.get(i);
                if(!task.isAlive()) break;
            }
        }
        if(task!=null) {
            try {
                task.join(100);
                synchronized(NetworkUtils.class) {
                    Logger.d(TAG, 3, "LoaderTask #" + task.getLoaderId() + ": joined");
                    mStoppedTasks.remove(task);
                }
            } catch (InterruptedException e) {
                Logger.d(TAG, 3, android.util.Log.getStackTraceString(e));
                // Restores the interrupt flag that InterruptedException cleared, so the calling
                // thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }
	
	//---------------------------------------------------------------------
	// Loader task class
	//---------------------------------------------------------------------
	static class LoaderTask extends Thread {
		/**
		 * Each task is one thread that runs one job chosen by mType. The creation routines set the
		 * fields before start, and run reads them. mState, mErrMsg and mResponse are the results
		 * that other threads poll. mId is the map key.
		 */
		private int     mId            = 0;
		private String  mType          = null;
		private String  mLoadUrl       = null;
		private String  mLocation      = null;
		/**
		 * Target path for the body; null makes doRequestRoutine keep the body in memory as
		 * mResponse.
		 */
		private String  mFileName      = null;
		private String  mContentType   = null;
		private byte[]  mContentData   = null;
		/**
		 * Volatile, so a poller sees the array the worker thread stored.
		 */
		private volatile byte[] mResponse = null;
		/**
		 * Taken from the SDK clock at construction; getTime measures from here.
		 */
		private long    mStartTime     = 0;
		/**
		 * Milliseconds passed to HttpURLConnection, where 0 means no limit; the upload step sets
		 * the read timeout to 0 for its POST.
		 */
		private int     mConnectTimeout = 10000;
		private int     mReadTimeout    = 10000;
		/**
		 * Progress from 0 to 100 or a negative error. It is written by this task's thread and read
		 * by pollers, hence volatile.
		 */
		private volatile int mState    = 0;
		/**
		 * Starts empty, so a task that never failed reports an empty message rather than null.
		 */
		private String  mErrMsg        = "";
		
		//-----------------------------------------------------------------
		// Constructor
		//-----------------------------------------------------------------
        private LoaderTask() {
        	// nextInt(999999) yields 0 to 999998, so adding 1 gives 1 to 999999, never 0 or the -1
        	// the start methods use for rejection.
        	mId = NetworkUtils.mRandom.nextInt(999999) + 1;
        	mStartTime = ObtebexSDK.currentTimeMillis();
        }
        
		//-----------------------------------------------------------------
		// Task creation routines
		//-----------------------------------------------------------------
        static public LoaderTask createGetRequest(String loadUrl, String file) {
        	LoaderTask task = new LoaderTask();
        	task.mType = "GET_REQUEST";
        	task.mLoadUrl = loadUrl;
        	task.mFileName = file;
        	return task;
        }
        
        static public LoaderTask createPostRequest(String loadUrl, String contentType, byte[] postData, String file) {
        	LoaderTask task = new LoaderTask();
        	task.mType = "POST_REQUEST";
        	task.mLoadUrl = loadUrl;
        	task.mFileName = file;        	        	        	
        	task.mContentType = contentType;
        	// The body is copied, so later changes to the caller's array do not alter what is
        	// sent; a null postData throws here.
        	task.mContentData = Arrays.copyOf(postData, postData.length);
        	return task;
        }
        
        static public LoaderTask createLocationDownload(String location) {
        	LoaderTask task = new LoaderTask();
        	task.mType = "LOCATION_DOWNLOAD";
        	task.mLocation = location;
        	return task;
        }
        
        static public LoaderTask createLocationUpload(String location) {
        	LoaderTask task = new LoaderTask();
        	task.mType = "LOCATION_UPLOAD";
        	task.mLocation = location;
        	return task;
        }
		
		//-----------------------------------------------------------------
		// Task control
		//-----------------------------------------------------------------
        public int getLoaderId() {
        	return this.mId;
        }
        
        public int getLoaderState() {
        	return this.mState;
        }
		
        public int getTime() {
        	return (int)(ObtebexSDK.currentTimeMillis() - this.mStartTime);
        }
		
        public String getType() {
        	return this.mType;
        }
        
        public String getFile() {
        	return this.mFileName;
        }
        
        public String getError() {
        	return this.mErrMsg;
        }
        
        public byte[] getResponse() {
        	// Hands out a copy so callers cannot change the stored body; it stays null until an
        	// in-memory request finishes.
        	return (this.mResponse == null)? null : Arrays.copyOf(this.mResponse, this.mResponse.length);
        }

		public int getConnectTimeout() {
			return this.mConnectTimeout;
		}
		
		public int getReadTimeout() {
			return this.mReadTimeout;
		}
		
		public void setConnectTimeout(int time) {
			this.mConnectTimeout = time;
		}
		
		public void setReadTimeout(int time) {
			this.mReadTimeout = time;
		}
		
        //-----------------------------------------------------------------
        // Main thread method
        //-----------------------------------------------------------------
        public void run() {
        	// Gives this worker thread its own Looper. Looper.prepare throws if the thread already
        	// has one, which run avoids because a Thread starts only once.
        	Looper.prepare();
        	
        	// GET and POST share one routine that tells them apart by mType. An unknown type quits
        	// the Looper and leaves the state at 0.
        	if(mType.equals("GET_REQUEST")) {
    			doRequestRoutine();
        	} else if(mType.equals("POST_REQUEST")) {
    			doRequestRoutine();
        	} else if(mType.equals("LOCATION_DOWNLOAD")) {
        		doLocationDownload();
        	} else if(mType.equals("LOCATION_UPLOAD")) {
        		doLocationUpload();
        	} else {
        		Looper.myLooper().quit();
        	}
        }
        
        //-----------------------------------------------------------------
        // setErrorState()
        //-----------------------------------------------------------------
        private void setErrorState(int state, String error) {
    		// The message is written before the volatile state, so a poller that reads the
    		// negative state also sees the matching message through getError.
    		this.mErrMsg = error;
    		this.mState = state;
            Logger.d(TAG, 3, "LoaderTask #" + mId + ": " + error);
        }
        
        //-----------------------------------------------------------------
        // doRequestRoutine()
        //-----------------------------------------------------------------
		private void doRequestRoutine() {
			// The user hash is a credential, keep it out of the log
			String logUrl = (this.mLoadUrl == null) ? null : this.mLoadUrl.replaceAll("userHash=[^&]*", "userHash=***");
            // The masked copy is used only for logging; the request itself still goes to mLoadUrl.
            Logger.d(TAG, 3, "LoaderTask #" + this.mId + ": started: " + this.mType + ": " + logUrl);
			String tmpFile = null;
			URL url = null;
			int status = 0;
			HttpURLConnection connection = null;
			
			try {
				// A missing or empty URL fails at once with ERROR_INVALID_PARAMS, before any
				// connection object exists.
				if (mLoadUrl == null || mLoadUrl.length() == 0) {
					setErrorState(ERROR_INVALID_PARAMS, "Invalid url");
					return;
				}
				
				// Creating request header
				url = new URL(mLoadUrl);
				// openConnection does no network I/O yet, so timeouts, headers and the method must
				// all be set before connect below.
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(this.getConnectTimeout());
				connection.setReadTimeout(this.getReadTimeout());
				connection.setUseCaches(false);
				
				{ // Setting headers
                    // Every request carries the same app, version, device, library and user
                    // headers, taken from the SDK helper class.
                    connection.setRequestProperty("Obtebex-App-Name", ObtebexSDK.getPackageName());
                    connection.setRequestProperty("Obtebex-App-Version", ObtebexSDK.getVersionName());
                    connection.setRequestProperty("Obtebex-Device-Id", ObtebexSDK.getDeviceId());
                    connection.setRequestProperty("Obtebex-Lib-Version", ObtebexSDK.getLibraryVersion());
                    connection.setRequestProperty("Obtebex-SDK-Version", ObtebexSDK.getBuildDate());
                    connection.setRequestProperty("Obtebex-User-Hash", ObtebexSDK.getUserHash());
				}
				
				// Setting post data
				if (mType.equals("POST_REQUEST")) {
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestMethod("POST");
		            // Content-Length is the full body size and matches the bytes written by the
		            // send loop below.
		            connection.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
		            connection.setRequestProperty("Content-Type", mContentType);
		            
                    Logger.d(TAG, 4, "Content-Length: " + mContentData.length);
                    Logger.d(TAG, 4, "Content-Type: " + mContentType);
	    		}
				
				// interrupted() is the static Thread.interrupted, which tests and clears this
				// thread's flag. Each stopLoader call is therefore seen by one check only, and any
				// hit ends the task as ERROR_CANCELLED.
				if (interrupted()) {
					setErrorState(ERROR_CANCELLED, "Task cancelled");
					return;
				}
				
                Logger.d(TAG, 4, "LoaderTask #" + this.mId + ": connecting...");
				connection.connect();
                Logger.d(TAG, 4, "LoaderTask #" + this.mId + ": connected");
	    		
				if (interrupted()) {
		    		connection.disconnect();
					setErrorState(ERROR_CANCELLED, "Task cancelled");
					return;
				}
				
				// Sending post data
				mState = 1;
				// State 1 marks a live connection, so pollers see progress above 0 before any body
				// bytes move.
				if (mType.equals("POST_REQUEST")) {
		            OutputStream output = connection.getOutputStream();
		            int totalBytes = 0;
		            while(totalBytes < mContentData.length) {
		            	// Writes the body in 16 KiB slices so cancellation is checked between
		            	// slices; a 40 KiB body goes out as 16, 16 and 8 KiB.
		            	int bytes = Math.min(16*1024, mContentData.length - totalBytes);
		            	output.write(mContentData, totalBytes, bytes);
		            	output.flush();
		            	totalBytes += bytes;
		            	
                        if (interrupted()) {
                            connection.disconnect();
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }

                        // Upload progress is capped at 99 and never goes down. With a 64 KiB body,
                        // the first slice gives 100*16384/65536 = 25. The 100L keeps the product
                        // in long range for large bodies.
                        mState = Math.max(mState, Math.min(99, (int)(100L * totalBytes / mContentData.length)));

                        Logger.d(TAG, 4, "LoaderTask #" + this.mId + ": bytes send " + totalBytes + " of " + mContentData.length + " - " + mState + "%");
		            }
		            output.close();
		            Logger.d(TAG, 4, "LoaderTask #" + this.mId + ": totalBytes = " + totalBytes);
					if (interrupted()) {
			    		connection.disconnect();
    					setErrorState(ERROR_CANCELLED, "Task cancelled");
						return;
					}
					// The whole body is sent, and 99 holds until the reply has been read.
					mState = 99;
	    		}
				
	    		// getResponseCode blocks until the server answers. Any status other than 200,
	    		// other 2xx codes included, takes the failure branch.
	    		status = connection.getResponseCode();
	    		
	    		if (status != HttpURLConnection.HTTP_OK) {
	    			// Connection failed; a reply with no error body (204, a redirect) has no error stream
					InputStream errorStream = connection.getErrorStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(
							(errorStream != null) ? errorStream : new ByteArrayInputStream(new byte[0])));
					String errMsg = "";
					String tmp = reader.readLine();
					while(tmp != null) {
						errMsg += tmp;
						tmp = reader.readLine();
					}
					// The state becomes the negated status, so 404 is stored as -404 and 204 as
					// -204. The message is the error body with its line breaks dropped.
					setErrorState(-status, errMsg);
					reader.close();
		    		connection.disconnect();
		    		
                    Logger.d(TAG, 3, "Server returned non-OK status: " + status);
                    Logger.d(TAG, 3, "Response message: " + connection.getResponseMessage());
	    			return;
	    		}
	    		
	    		// Parent folders are created before the part file is opened beside the target.
	    		if (mFileName != null) {
		            File destFile = new File(mFileName);
		            File destDir  = new File(destFile.getAbsolutePath()).getParentFile();
		            destDir.mkdirs();
	    		}
	    		
	            // getContentLength returns -1 when the server sends no length; progress then stays
	            // at its last value while the byte count is only logged.
	            final int totalBytes  = connection.getContentLength();
	            final InputStream   input   = connection.getInputStream();
	            tmpFile  = (mFileName == null) ? null : mFileName + "." + mId + ".part";
	            // Switching to target file
		        OutputStream output  = (mFileName == null) ? new ByteArrayOutputStream():
		        					   new FileOutputStream(tmpFile, false);
	            // Copying data to target file
	            final byte[]        buffer  = new byte[16*1024];
	            int availableBytes = 0;
	            while(true) {
	                int bytes = input.read(buffer);
	                if (bytes == -1) break;
	                
	                output.write(buffer, 0, bytes);
	                availableBytes += bytes;

                    if (interrupted()) {
                        output.close();
                        input.close();
                        connection.disconnect();
                        if (tmpFile != null) (new File(tmpFile)).delete();
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }

                    if (totalBytes > 0) {
                        // Example: 32768 of 131072 bytes gives 25. The cap at 99 keeps 100 for the
                        // end of the routine.
                        mState = Math.max(mState, Math.min(99, (int)(100L * availableBytes / totalBytes)));
                        Logger.d(TAG, 4, "LoaderTask #" + this.mId + ": bytes received " + availableBytes + " of " + totalBytes + " - " + mState + "%");
                    } else {
                        Logger.d(TAG, 4, "LoaderTask #" + this.mId + ": bytes received " + availableBytes + " of unknown - " + mState + "%");
                    }
	            }
	            input.close();
	    		connection.disconnect();
	    		
				// A stop that arrives after the last read still cancels and removes the part file
				// rather than publishing it.
				if (interrupted()) {
					if (tmpFile != null) (new File(tmpFile)).delete();
					setErrorState(ERROR_CANCELLED, "Task cancelled");
					return;
				}
	            
	            if (mFileName == null) {
	            	// In-memory mode keeps the whole body for getLoaderResponse.
	            	mResponse = ((ByteArrayOutputStream)output).toByteArray();
	            } else {
		            File newFile = new File(tmpFile);
		            // The finished part file replaces the target by rename; the delete that
		            // follows removes the part file if the rename did not take place.
		            if (newFile.exists()) newFile.renameTo(new File(mFileName));
		            (new File(tmpFile)).delete();
	            }
	            output.close();
	            
	    		// 100 is set only after the file or response is in place, so a poller that sees
	    		// 100 can read it at once.
	    		mState = 100;
	            Logger.d(TAG, 3, "LoaderTask #" + this.mId + ": finished");
				return;
			} catch (SocketTimeoutException e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_SOCKET_TIMEOUT, e.getMessage());
	    	} catch (SSLException e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_SSL, e.getMessage());
			} catch (UnknownHostException e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_UNKNOWN_HOST, e.getMessage());
			} catch (MalformedURLException e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_INVALID_URL, e.getMessage());
			} catch (SecurityException e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_ACCESS, e.getMessage());
			} catch (IOException e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_IO, e.getMessage());
			} catch (Throwable e) {
				Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_OTHER, e.getMessage());
			}
		}
        
        //-----------------------------------------------------------------
        // doLocationDownload()
        //-----------------------------------------------------------------
		private void doLocationDownload() {
			String command = null;

            Logger.d(TAG, 3, "LoaderTask #" + this.mId + ": started: " + this.mType + ": location=" + this.mLocation);
			// "#<id>" addresses the location by id; anything unparsable is looked up in the list
			int locationId = 0;
			// parseInt overflows past 2147483647, so '#99999999999' falls back to 0 and a list
			// lookup that compares the full string.
			if (mLocation.matches("#[0-9]+")) {
				try { locationId = Integer.parseInt(mLocation.substring(1)); }
				catch (Throwable e) { locationId = 0; }
			}
			
			if (locationId == 0) {
				// The value of getLocationsListDir serves as the file the list is downloaded to
				// and read back from.
				String listFile = ObtebexSDK.getLocationsListDir();
				try {
                    // Downloading location list
                    command = String.format(Locale.ENGLISH,
                            "%s/locations?userHash=%s&format=json",
                            ObtebexSDK.getServerUrl(),
                            ObtebexSDK.getUserHash());
                    // Runs a nested GET task and polls it every 100 ms. The loop ends on 100 or on
                    // any negative state; an id that no longer resolves also reads as -1.
                    int loaderId = startGetRequest(command, listFile);
                    int loaderState;
                    for(loaderState = 0; loaderState >= 0 && loaderState < 100; loaderState = NetworkUtils.getLoaderState(loaderId)) {
                        if (interrupted()) {
                            stopLoader(loaderId);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        // The list phase maps onto 0 to 9 of this task's progress: a nested state
                        // of 50 gives round(5.0) = 5.
                        mState = Math.min(9, Math.round(loaderState * 0.1f));
                        // Catching an interrupt during sleep clears the flag, so it is set again
                        // for the interrupted() check on the next pass.
                        try {Thread.sleep(100);}
                        catch (InterruptedException e) {this.interrupt();}
                    }
                    if (loaderState == 100) {
                        stopLoader(loaderId);
                    } else {
                        // The error text is fetched before stopLoader, because a stopped id no
                        // longer resolves and would give null.
                        String loaderError = getLoaderError(loaderId);
                        stopLoader(loaderId);
                        setErrorState(loaderState, loaderError);
                        return;
                    }
				} catch (Throwable e) {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    setErrorState(ERROR_OTHER, e.getMessage());
					return;
				}
				
				byte[] listData = ObtebexSDK.readFileData(listFile);
				// The parser returns null for an unreadable list, which ends the task with
				// ERROR_INVALID_RESPONSE.
				List<LocationInfo> infoList = Parser.parseMapsJson(listData);
				if (infoList == null) {
					setErrorState(ERROR_INVALID_RESPONSE, "Invalid location list");
					return;
				}
				
				LocationInfo info = null;
				for(int i = 0; i < infoList.size() && info == null; i++) {
					LocationInfo tmpInfo = infoList.get(i);
					// An entry matches by '#<id>' or by its exact name, and the first match wins.
					if (mLocation.equals("#" + tmpInfo.getId()) ||
						mLocation.equals(tmpInfo.getName())) {
						info = tmpInfo;
					}
				}
				
				if (info == null) {
					setErrorState(ERROR_UNKNOWN_LOCATION, "Location not found");
					return;
				}
				
				int locVersion = ObtebexSDK.getLocationVersion(mLocation);
				// A stored version above 0 that equals the server's means the local copy is
				// current, so the task finishes at 100 without downloading. Only names resolved
				// through the list reach this shortcut.
				if (locVersion > 0 && locVersion == info.getVersion()) {
					mState = 100;
					return;
				}
				
				locationId = info.getId();
			}
			
			// The list phase is over; progress moves to 10 whether or not a list was fetched.
			mState = 10;
			try {
				int locVersion = ObtebexSDK.getLocationVersion(mLocation);
				// A local version of 0 is sent as -1.
				if (locVersion == 0) locVersion = -1;
				command = String.format(Locale.ENGLISH, 
						"%s/locations?userHash=%s&locationId=%d&localVersion=%d",
						ObtebexSDK.getServerUrl(),
						ObtebexSDK.getUserHash(),
						locationId,
						locVersion);
				String locationFile = ObtebexSDK.getLocationFile(mLocation);
				// The archive is fetched into a part file for this task and moved over the
				// location file only after its config passes the checks below.
				String tmpFile = locationFile + "." + mId + ".part";
                int loaderId = startGetRequest(command, tmpFile);
                int loaderState;
                for(loaderState = 0; loaderState >= 0 && loaderState < 100; loaderState = NetworkUtils.getLoaderState(loaderId)) {
                    if (interrupted()) {
                        stopLoader(loaderId);
                        setErrorState(ERROR_CANCELLED, "Task cancelled");
                        return;
                    }
                    // The archive phase covers 10 to 99: a nested state of 50 gives 10 +
                    // round(45.0) = 55.
                    mState = Math.min(99, 10 + Math.round(loaderState * 0.9f));
                    try {Thread.sleep(100);} catch (InterruptedException e) {this.interrupt();}
				}
                // -204 is the stored form of an HTTP 204 reply. It is accepted like a completed
                // download and passed on to the archive check.
                if (loaderState == 100 || loaderState == -204) {
                    stopLoader(loaderId);
                } else {
                    String loaderError = getLoaderError(loaderId);
                    stopLoader(loaderId);
                    setErrorState(loaderState, loaderError);
                    return;
                }
				Location location = new Location();
                final byte[] configXml = NativeUtils.jniZipReadFile(tmpFile, "config.xml");
				// The archive counts as valid only if its config.xml parses and names the
				// requested location id. Otherwise the part file is deleted and
				// ERROR_INVALID_ARCHIVE is reported.
				if (Parser.parseConfigXml(configXml, location) && location.id == locationId) {
					File file = new File(tmpFile);
					if (file.exists()) file.renameTo(new File(locationFile));
					mState = 100;
                    Logger.d(TAG, 3, "LoaderTask #" + this.mId + ": finished");
					return;
				}
				
				try { (new File(tmpFile)).delete(); }
				catch (Throwable e) {}
				
				setErrorState(ERROR_INVALID_ARCHIVE, "Invalid location archive");
				return;
			} catch (Throwable e) {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
				setErrorState(ERROR_OTHER, e.getMessage());
				return;
			}
		}
        
        //-----------------------------------------------------------------
        // doLocationUpload()
        //-----------------------------------------------------------------
		private void doLocationUpload() {
			String command = null;

            Logger.d(TAG, 3, "LoaderTask #" + this.mId + ": started: " + this.mType + ": location=" + this.mLocation);
			// "#<id>" addresses the location by id; anything unparsable is looked up in the list
			int locationId = 0;
			// The lookup works as for downloads, but no version shortcut follows: an upload always
			// reaches both of its phases.
			if (mLocation.matches("#[0-9]+")) {
				try { locationId = Integer.parseInt(mLocation.substring(1)); }
				catch (Throwable e) { locationId = 0; }
			}
			
			if (locationId == 0) {
				String listFile = ObtebexSDK.getLocationsListDir();
				try {
					command = String.format(Locale.ENGLISH, 
							"%s/locations?userHash=%s&format=json",
							ObtebexSDK.getServerUrl(),
							ObtebexSDK.getUserHash());
                    int loaderId = startGetRequest(command, listFile);
                    int loaderState;
                    for(loaderState = 0; loaderState >= 0 && loaderState < 100; loaderState = NetworkUtils.getLoaderState(loaderId)) {
                        if (interrupted()) {
                            stopLoader(loaderId);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        mState = Math.min(9, Math.round(loaderState * 0.1f));
                        try {Thread.sleep(100);}
                        catch (InterruptedException e) {this.interrupt();}
                    }
                    if (loaderState == 100) {
                        stopLoader(loaderId);
                    } else {
                        String loaderError = getLoaderError(loaderId);
                        stopLoader(loaderId);
                        setErrorState(loaderState, loaderError);
                        return;
                    }
				} catch (Throwable e) {
                    Logger.d(TAG, 3, Log.getStackTraceString(e));
                    setErrorState(ERROR_OTHER, e.getMessage());
					return;
				}
				
				byte[] data = ObtebexSDK.readFileData(listFile);
				List<LocationInfo> infoList = Parser.parseMapsJson(data);
				if (infoList == null)
                {
					setErrorState(ERROR_INVALID_RESPONSE, "Invalid location list");
					return;
				}
				
				LocationInfo info = null;
				for(int i = 0; i < infoList.size() && info == null; i++) {
					LocationInfo tmpInfo = infoList.get(i);
					if (mLocation.equals("#" + tmpInfo.getId()) || mLocation.equals(tmpInfo.getName())) {
						info = tmpInfo;
					}
				}
				
				if (info == null) {
					setErrorState(ERROR_UNKNOWN_LOCATION, "Location not found");
					return;
				}
				
				locationId = info.getId();
			}
			
			mState = 10;
			try {
                { // Upload local changes
                    // Local changes exist only if the update file is present; without it the
                    // upload phase is skipped and the task goes straight to the fresh download.
                    String updateFile = ObtebexSDK.getUpdateFile(mLocation);
                    File updateFileHandle = new File(updateFile);
                    if (updateFileHandle.exists()) {
                        command = String.format(Locale.ENGLISH,
                                "%s/locations?userHash=%s&locationId=%d",
                                ObtebexSDK.getServerUrl(),
                                ObtebexSDK.getUserHash(),
                                locationId);
                        // The whole multipart body is built in memory: one 'file' part named
                        // map.zip that holds the update file's bytes, then the closing boundary.
                        String boundString = NetworkUtils.getRandomString(16);
                        String contentType = "multipart/form-data; boundary=" + boundString;

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write(String.format(Locale.ENGLISH,
                                "--%s\r\n", boundString).getBytes());
                        bos.write(String.format(Locale.ENGLISH,
                                "Content-Disposition: form-data; name=\"file\"; filename=\"map.zip\"\r\n\r\n").getBytes());

                        try {
                            FileInputStream inp = new FileInputStream(updateFileHandle);
                            byte buf[] = new byte[1024];
                            int len;
                            while((len = inp.read(buf,0,1024))>0) {
                                bos.write(buf, 0, len);
                            }
                            inp.close();
                        }
                        catch (Throwable e) {
                            Logger.d(TAG, 3, Log.getStackTraceString(e));
                            setErrorState(ERROR_IO, "Error reading update file");
                            return;
                        }

                        bos.write(String.format(Locale.ENGLISH, "\r\n--%s--\r\n", boundString).getBytes());

                        // The POST task is registered by hand rather than through
                        // startPostRequest, so its read timeout can be set to 0 (no limit) before
                        // start. Its body was copied on creation, so closing bos afterwards does
                        // not affect it.
                        LoaderTask task = createPostRequest(command, contentType, bos.toByteArray(), null);
                        int loaderId = task.getLoaderId();
                        synchronized(NetworkUtils.class) {
                            mTasks.put(loaderId, task);
                        }
                        task.setReadTimeout(0);
                        task.start();
                        bos.close();

                        int loaderState;
                        for (loaderState = 0; loaderState >= 0 && loaderState < 100; loaderState = NetworkUtils.getLoaderState(loaderId)) {
                            if (interrupted()) {
                                stopLoader(loaderId);
                                setErrorState(ERROR_CANCELLED, "Task cancelled");
                                return;
                            }
                            // The upload covers 10 to 19: a nested state of 50 gives 10 +
                            // round(5.0) = 15.
                            mState = Math.min(19, 10 + Math.round(loaderState * 0.1f));
                            try {Thread.sleep(100);}
                            catch (InterruptedException e) {this.interrupt();}
                        }
                        // The update file is deleted only after the POST reached 100, so a failed
                        // upload keeps the local changes on disk.
                        if(loaderState == 100) {
                            stopLoader(loaderId);
                        } else {
                            String loaderError = getLoaderError(loaderId);
                            stopLoader(loaderId);
                            setErrorState(loaderState, loaderError);
                            return;
                        }
                        (new File(updateFile)).delete();
                    }
                }
			}
			catch (Throwable e) {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
				return;
			}

			mState = 20;
			try {
                { // Download the fresh map from server
                    // The fresh map is always requested with localVersion=-1, the same value a
                    // download sends when no local version exists. It replaces the location file
                    // after the same config check.
                    command = String.format(Locale.ENGLISH,
                            "%s/locations?userHash=%s&locationId=%d&localVersion=-1",
                            ObtebexSDK.getServerUrl(),
                            ObtebexSDK.getUserHash(),
                            locationId);
                    String locationFile = ObtebexSDK.getLocationFile(mLocation);
                    String tmpFile = locationFile + "." + mId + ".part";
                    int loaderId = startGetRequest(command, tmpFile);
                    int loaderState;
                    for (loaderState = 0; loaderState >= 0 && loaderState < 100; loaderState = NetworkUtils.getLoaderState(loaderId)) {
                        if (interrupted()) {
                            stopLoader(loaderId);
                            setErrorState(ERROR_CANCELLED, "Task cancelled");
                            return;
                        }
                        // The download covers 20 to 99: a nested state of 50 gives round(20 +
                        // 40.0) = 60.
                        mState = Math.min(99, Math.round(20 + loaderState * 0.8f));
                        try {Thread.sleep(100);}
                        catch (InterruptedException e) {this.interrupt();}
                    }
                    // Unlike the download path, -204 is not accepted here and ends the task with
                    // that state.
                    if(loaderState == 100) {
                        stopLoader(loaderId);
                    } else {
                        String loaderError = getLoaderError(loaderId);
                        stopLoader(loaderId);
                        setErrorState(loaderState, loaderError);
                        return;
                    }

                    Location location = new Location();
                    final byte[] configXml = NativeUtils.jniZipReadFile(tmpFile, "config.xml");
                    if (Parser.parseConfigXml(configXml, location) && location.id == locationId) {
                        File file = new File(tmpFile);
                        if (file.exists()) file.renameTo(new File(locationFile));
                        mState = 100;
                        Logger.d(TAG, 3, "LoaderTask #" + this.mId + ": finished");
                        return;
                    }
                    (new File(tmpFile)).delete();
                    setErrorState(ERROR_INVALID_ARCHIVE, "Invalid location archive");
                    return;
                }

			} catch (Throwable e) {
                Logger.d(TAG, 3, Log.getStackTraceString(e));
                setErrorState(ERROR_OTHER, e.getMessage());
				return;
			}
		}
	};
	
	//---------------------------------------------------------------------
	// Task list (variables)
	//---------------------------------------------------------------------
	static private Map<Integer, LoaderTask> mTasks = new TreeMap<Integer, LoaderTask>();
    /**
     * mTasks holds every started task by id, finished ones included, until stopLoader moves it to
     * this list. Both collections are guarded by the NetworkUtils.class lock, and this list only
     * shrinks through clearTasks.
     */
    static private List<LoaderTask> mStoppedTasks = new ArrayList<LoaderTask>();
}
