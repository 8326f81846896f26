/*
 * Collects readings from the accelerometer, magnetometer, gyroscope, pressure and rotation-vector
 * sensors and keeps a rolling buffer of timestamped SensorResult records. The constructor starts
 * the thread. run registers the listener for the first sensor of each type found, then loops
 * pruning expired records until interrupted, and finally unregisters. Listener callbacks write the
 * latest values, accuracies and new records while holding this object's monitor; the getters take
 * the same monitor and hand out copies. Records are added only while sensors are enabled, and
 * without a rotation-vector sensor, orientation is derived from accelerometer and magnetometer
 * data on each magnetometer update.
 */
package com.obtebex.naviginesdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SensorThread extends Thread
{
    public static final String  TAG                     = "OBTEBEX_SDK.SensorThread";
    /**
     * Pause between pruning passes while sensors are enabled; SLEEP_TIMEOUT_PASSIVE is used
     * instead when they are disabled.
     */
    public static final int     SLEEP_TIMEOUT_ACTIVE    = 100;      // (in ms)
    public static final int     SLEEP_TIMEOUT_PASSIVE   = 1000;     // (in ms)
    /**
     * A record is dropped once a pass starts STORAGE_TIMEOUT ms or more after its time: a record
     * stamped 10000 survives a pass starting at 12999 and is removed by one starting at 13000.
     */
    public static final int     STORAGE_TIMEOUT         = 3000;     // (in ms)

    private Context         mContext                = null;

    /**
     * Set in run only when a sensor of that type gets the listener; until then the matching getter
     * returns null and the hasX method returns false.
     */
    private boolean         mHasAccel               = false;
    private boolean         mHasMagnet              = false;
    private boolean         mHasGyro                = false;
    private boolean         mHasBaro                = false;
    private boolean         mHasOrient              = false;

    /**
     * Latest values, overwritten in place on each event; the floats are passed by value into each
     * new SensorResult, so older records are unaffected by later events.
     */
    private float[]         mAcValues               = {0.0f, 0.0f, 0.0f};
    private float[]         mMgValues               = {0.0f, 0.0f, 0.0f};
    private float[]         mGyValues               = {0.0f, 0.0f, 0.0f};
    private float[]         mOrValues               = {0.0f, 0.0f, 0.0f};
    private float[]         mBarValues              = {0.0f};
    
    /**
     * Accuracy last reported through onAccuracyChanged; stays 0 until the first report and is
     * stored in every record created afterwards.
     */
    private int             mAcAccuracy             = 0;
    private int             mMgAccuracy             = 0;
    private int             mGyAccuracy             = 0;
    private int             mBarAccuracy            = 0;
    private int             mOrAccuracy             = 0;
    
    /**
     * Shared 3x3 scratch matrix used by both orientation paths in updateSensor; it is only touched
     * under the monitor.
     */
    private float[]         mRotationMatrix         = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    
    private SensorManager   mSensorManager          = null;
    /**
     * Kept in insertion order; the pruning loop in run relies on the oldest records being at the
     * front, because it stops at the first record that is still fresh.
     */
    private List<SensorResult> mSensorResults       = new ArrayList<SensorResult>();
    /**
     * Gates updateSensor and picks the sleep interval in run.
     */
    private boolean         mSensorsEnabled         = false;
    
    public SensorThread(Context context)
    {
        setName("SensorThread");
        mContext = context;
        // The thread starts inside the constructor, so right after construction the hasX methods
        // may still return false until run has finished registering sensors.
        super.start();
    }
    
    public void setSensorsEnabled(boolean value)
    {
        Logger.d(TAG, 2, "Sensors enabled: "+value);
        mSensorsEnabled = value;
    }
    
    /**
     * Returns copies of all buffered records with time at or after startTime, sorted by
     * SensorResult's natural ordering. An empty list is returned if none qualify, and any record
     * that throws while being read or copied is skipped silently.
     */
    public List<SensorResult> getSensorResults(long startTime)
    {
        List<SensorResult> result = new ArrayList<SensorResult>();
        synchronized(this)
        {
            for(int i = 0; i < mSensorResults.size(); i++) try
            {
                SensorResult sr = mSensorResults.get(i);
                if (sr.time >= startTime) {
                    result.add(new SensorResult(sr)); 
                }
            }
            catch(Throwable e) {}
        }
        // Sorting happens on the private copies after the lock is released, keeping the sensor
        // callbacks blocked only for the copy.
        Collections.sort(result);
        return result;
    }
    
    public int getSensorResultsNumber()
    {
        synchronized(this)
        {
            return mSensorResults.size();
        }
    }
    
    /**
     * Returns a new array {x, y, z, accuracy}, or null when no accelerometer was registered; the
     * other vector getters follow the same layout.
     */
    public float[] getAccelVector()
    {
        synchronized(this)
        {
            if (!mHasAccel)
                return null;
            float[] result = new float[4];
            result[0] = mAcValues[0];
            result[1] = mAcValues[1];
            result[2] = mAcValues[2];
            result[3] = mAcAccuracy;
            return result;
        }
    }
    
    public float[] getMagnetVector()
    {
        synchronized(this)
        {
            if (!mHasMagnet)
                return null;
            float[] result = new float[4];
            result[0] = mMgValues[0];
            result[1] = mMgValues[1];
            result[2] = mMgValues[2];
            result[3] = mMgAccuracy;
            return result;
        }
    }
    
    public float[] getGyroVector()
    {
        synchronized(this)
        {
            if (!mHasGyro)
                return null;
            float[] result = new float[4];
            result[0] = mGyValues[0];
            result[1] = mGyValues[1];
            result[2] = mGyValues[2];
            result[3] = mGyAccuracy;
            return result;
        }
    }
    
    public float[] getBaroVector()
    {
        synchronized(this)
        {
            if (!mHasBaro)
                return null;
            float[] result = new float[4];
            // The single pressure value is repeated in all three slots so callers get the same
            // four-element shape as the other getters.
            result[0] = result[1] = result[2] = mBarValues[0];
            result[3] = mBarAccuracy;
            return result;
        }
    }
    
    public float[] getOrientVector()
    {
        synchronized(this)
        {
            if (!mHasOrient)
                return null;
            float[] result = new float[4];
            result[0] = mOrValues[0];
            result[1] = mOrValues[1];
            result[2] = mOrValues[2];
            result[3] = mOrAccuracy;
            return result;
        }
    }
    
    /* Update SensorResults list */
    private void updateSensor(int type, float[] values, long nsecTime)
    {
        // Checked before taking the lock; while disabled, events are dropped entirely, so the
        // latest-value arrays stop updating as well.
        if (!mSensorsEnabled) return; // Do nothing if sensors are disabled
        
        // Records are stamped with the SDK clock in milliseconds, the same clock run uses for
        // pruning and callers pass as startTime.
        long currentTime = ObtebexSDK.currentTimeMillis();
        try
        {
            synchronized(this)
            {
                switch(type)
                {
                case Sensor.TYPE_ACCELEROMETER:
                    Logger.d(TAG, 3, "Update ACCELEROMETER: "+values[0]+", "+values[1]+", "+values[2]);
                    mAcValues[0] = values[0];
                    mAcValues[1] = values[1];
                    mAcValues[2] = values[2];
                    // The first argument tags the source: 101 accelerometer, 102 magnetometer, 103
                    // gyroscope, 104 barometer, 105 orientation (from either path).
                    mSensorResults.add(new SensorResult(101, currentTime,
                                                        mAcValues[0], mAcValues[1], mAcValues[2], mAcAccuracy));
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    Logger.d(TAG, 3, "Update MAGNETOMETER: "+values[0]+", "+values[1]+", "+values[2]);
                    mMgValues[0] = values[0];
                    mMgValues[1] = values[1];
                    mMgValues[2] = values[2];
                    mSensorResults.add(new SensorResult(102, currentTime,
                                                        mMgValues[0], mMgValues[1], mMgValues[2], mMgAccuracy));
                    
                    // Fallback used only when no rotation-vector sensor was registered; it
                    // combines the stored accelerometer values (zeros until the first
                    // accelerometer event) with the new magnetometer reading.
                    if (!mHasOrient && mHasAccel && mHasMagnet)
                    {
                        // When getRotationMatrix returns false, mOrValues keeps the previous
                        // angles, and the record below is still added with those stale values.
                        if (SensorManager.getRotationMatrix(mRotationMatrix, null, mAcValues, mMgValues)) {
                            SensorManager.getOrientation(mRotationMatrix, mOrValues);
                        }
                        Logger.d(TAG, 3, "Update ACC-MAG-ORIENTATION: "+mOrValues[0]+", "+mOrValues[1]+", "+mOrValues[2]);
                        // mOrAccuracy is only updated for rotation-vector sensors, so on this
                        // fallback path it stays 0.
                        mSensorResults.add(new SensorResult(105, currentTime,
                                                            mOrValues[0], mOrValues[1], mOrValues[2], mOrAccuracy));
                    }
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    Logger.d(TAG, 3, "Update GYROSCOPE: "+values[0]+", "+values[1]+", "+values[2]);
                    mGyValues[0] = values[0];
                    mGyValues[1] = values[1];
                    mGyValues[2] = values[2];
                    mSensorResults.add(new SensorResult(103, currentTime, 
                                                        mGyValues[0], mGyValues[1], mGyValues[2], mGyAccuracy));
                    break;
                case Sensor.TYPE_PRESSURE:
                    Logger.d(TAG, 3, "Update BAROMETER: "+values[0]);
                    mBarValues[0] = values[0];
                    mSensorResults.add(new SensorResult(104, currentTime, 
                                                        mBarValues[0], mBarValues[0], mBarValues[0], mBarAccuracy));
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    // getOrientation writes azimuth, pitch and roll in radians into mOrValues.
                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, values);
                    SensorManager.getOrientation(mRotationMatrix, mOrValues);
                    Logger.d(TAG, 3, "Update ORIENTATION: "+mOrValues[0]+", "+mOrValues[1]+", "+mOrValues[2]);
                    mSensorResults.add(new SensorResult(105, currentTime,
                                                        mOrValues[0], mOrValues[1], mOrValues[2], mOrAccuracy));
                    break;
                }
            }
        }
        catch(Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
    }
    
    /**
     * Synchronized on the same monitor as updateSensor and the getters, so an accuracy change
     * never interleaves with a record being built.
     */
    private synchronized void updateAccuracy(int type, int value)
    {
        switch(type)
        {
        case Sensor.TYPE_ACCELEROMETER:
            mAcAccuracy = value;
            break;
        case Sensor.TYPE_MAGNETIC_FIELD:
            mMgAccuracy = value;
            break;
        case Sensor.TYPE_GYROSCOPE:
            mGyAccuracy = value;
            break;
        case Sensor.TYPE_PRESSURE:
            mBarAccuracy = value;
            break;
        case Sensor.TYPE_ROTATION_VECTOR:
            mOrAccuracy = value;
            break;
        }
    }
    
    /** This listener will be notified when sensors changed */
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event) {
            updateSensor(event.sensor.getType(), event.values, event.timestamp);
        }
        
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            updateAccuracy(sensor.getType(), accuracy);
        }
    };

    public boolean hasAccelerometer() { return mHasAccel; }
    public boolean hasMagnetometer() { return mHasMagnet; }
    public boolean hasGyroscope() { return mHasGyro; }
    public boolean hasBarometer() { return mHasBaro; }
    public boolean hasOrientation() { return mHasOrient; }

    @Override
    public void run()
    {
        Looper.prepare();
        
        /* Initializing sensor manager */
        try
        {
            mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            if (mSensorManager != null)
            {
                // Walks every sensor the device lists; the mHasX flags ensure only the first
                // sensor of each type gets the listener and later duplicates are skipped.
                List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
                for(Sensor sensor: sensors)
                {
                    switch(sensor.getType())
                    {
                        case Sensor.TYPE_ACCELEROMETER:
                            if (!mHasAccel)
                            {
                                Logger.d(TAG, 2, "Registering ACCELEROMETER ("+sensor.getName()+")");
                                // Each sensor shares the single mSensorListener, which dispatches
                                // by sensor type.
                                mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                                mHasAccel = true;
                            }
                            break;
                        case Sensor.TYPE_MAGNETIC_FIELD:
                            if (!mHasMagnet)
                            {
                                Logger.d(TAG, 2, "Registering MAGNETOMETER ("+sensor.getName()+")");
                                mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                                mHasMagnet = true;
                            }
                            break;
                        case Sensor.TYPE_GYROSCOPE:
                            if (!mHasGyro)
                            {
                                Logger.d(TAG, 2, "Registering GYROSCOPE ("+sensor.getName()+")");
                                mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                                mHasGyro = true;
                            }
                            break;
                        case Sensor.TYPE_PRESSURE:
                            if (!mHasBaro)
                            {
                                Logger.d(TAG, 2, "Registering BAROMETER ("+sensor.getName()+")");
                                mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                                mHasBaro = true;
                            }
                            break;
                        case Sensor.TYPE_ROTATION_VECTOR:
                            if (!mHasOrient)
                            {
                                Logger.d(TAG, 2, "Registering ORIENTATION ("+sensor.getName()+")");
                                mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                                mHasOrient = true;
                            }
                            break;
                    }
                }
            }
        }
        catch(Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
        
        /* Running cycle */
        while(!interrupted())
        {
            // Taken once per pass, so every record is compared against the same cutoff.
            long startTime = ObtebexSDK.currentTimeMillis();
            synchronized (this)
            {
                /* Removing old sensor measurements */
                int i = 0;
                // Counts the expired prefix: with records at 1000, 2000 and 5000 and startTime
                // 5500, the first two satisfy 5500 >= time + 3000, the scan stops at 5000, and i
                // ends at 2.
                for(; i < mSensorResults.size(); i++)
                {
                    SensorResult sr = mSensorResults.get(i);
                    if (startTime < sr.time + STORAGE_TIMEOUT) break;
                }
                
                // Clearing the subList removes the whole expired prefix from the backing list in
                // one call.
                if (i > 0) mSensorResults.subList(0, i).clear();
            }
            
            // An interrupt during the sleep lands in the catch below.
            try { Thread.sleep(mSensorsEnabled ? SLEEP_TIMEOUT_ACTIVE : SLEEP_TIMEOUT_PASSIVE); }
            catch(InterruptedException e)
            {
                // The sleep's InterruptedException clears the interrupt flag, so it is set again
                // here; otherwise interrupted() in the loop condition would return false and the
                // thread would never stop.
                interrupt();
                Logger.d(TAG, 2, "SensorThread: INTERRUPTED");
            }
        }
        
        try
        {
            if (mSensorManager != null) {
                // Unregisters the listener from every sensor it was registered for; skipped when
                // the sensor service was unavailable.
                mSensorManager.unregisterListener(mSensorListener);
            }
        }
        catch(Throwable e) { Logger.d(TAG, 1, Log.getStackTraceString(e)); }
        
        // Ends the looper prepared at the top of run.
        Looper.myLooper().quit();
        Logger.d(TAG, 2, "Stopped");
    }
}
