package com.obtebex.naviginesdk;

/**
 * One sensor measurement: type (101 accelerometer, 102 magnetometer, 103 gyroscope, 104 barometer,
 * 105 orientation), time in milliseconds and four values. The natural order sorts by time.
 */
public class SensorResult implements Comparable<SensorResult>
{
  public int type = 0;
  public long time = 0;
  public float[] values = new float[4];

  public SensorResult(int type, long time, float v0, float v1, float v2, float v3)
  {
    this.type = type;
    this.time = time;
    values[0] = v0;
    values[1] = v1;
    values[2] = v2;
    values[3] = v3;
  }

  public SensorResult(SensorResult other)
  {
    this(other.type, other.time, other.values[0], other.values[1], other.values[2], other.values[3]);
  }

  public int compareTo(SensorResult other)
  {
    return Long.compare(time, other.time);
  }
}
