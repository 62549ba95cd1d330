package com.gardatix.chocolate.torch.activity;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.gardatix.chocolate.torch.util.Acceleration;

/**
 * Detects shaking using device accelerometer
 */
public class ShakeDetector implements SensorEventListener {
  /*
   * Acceleration magnitude (in sensor units, m/s^2) above which a sample
   * counts as part of a shake.
   */
  private int threshold = 12;




  public interface ShakeListener {
    /**
     * Called on the main thread when the device is shaken.
     */
    void onShake(Acceleration acceleration);
  }

  private final ShakeListener listener;
  private final ShakeWindow window = new ShakeWindow();

  private Sensor accelerometer;
  private SensorManager sensorManager;

  public ShakeDetector(ShakeListener listener) {
    this.listener = listener;
  }

  /**
   * Compares the squared magnitude with threshold squared, avoiding a square root. For example,
   * gravity alone gives about 9.8² ≈ 96, below 12² = 144, so a device at rest never counts.
   */
  private boolean isAboveThreshold(SensorEvent event) {
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];

    // Squared magnitude, compared against the squared threshold.
    double magnitudeSquared = x * x + y * y + z * z;

    return magnitudeSquared > threshold*threshold;
  }

  /**
   * Starts listening for shake gestures.
   *
   * @param sensorManager the SensorManager.
   * @return true if at least one accelerometer exists.
   */
  public boolean startListening(SensorManager sensorManager) {

    // Repeated calls are no-ops once registered.
    if (accelerometer != null) return true;

    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    if (accelerometer != null) {
      this.sensorManager = sensorManager;
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
    }


    return accelerometer != null;
  }

  /**
   * Stops listening and clears the window, so that startListening registers again.
   */
  public void stopListening() {
    if (accelerometer != null) {
      window.clear();
      sensorManager.unregisterListener(this, accelerometer);
      sensorManager = null;
      accelerometer = null;
    }
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Do nothing.
  }

  @Override public void onSensorChanged(SensorEvent event) {
    boolean accelerating = isAboveThreshold(event);

    long timestamp = event.timestamp;
    window.add(timestamp, accelerating);
    // Clearing the window stops the same samples from firing again. A new shake needs at least 250
    // ms of fresh samples.
    if (window.isShaking()) {
      window.clear();
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];
      Acceleration acceleration = new Acceleration();
      acceleration.setX(x);
      acceleration.setY(y);
      acceleration.setZ(z);
      Log.i("shaking", "ax = " + x + ", ay = " + y + ", az = " + z);
      listener.onShake(acceleration);



    }
  }

  /**
   * Maintains a small window of data. This is lighter-weight than a {@link java.util.Queue} as it doesn't
   * require any memory allocations during normal operation. This class is designed for fast
   * insertions and fast summarization.
   */
  static class ShakeWindow {
    private final SamplePool poolRef = new SamplePool();
    private Sample head;
    private Sample tail;
    private int size;
    private int aboveCount;

    /**
     * Returns every sample to the pool for reuse.
     */
    void clear() {
      while (head != null) {
        Sample oldHead = head;
        this.head = oldHead.next;
        poolRef.recycle(oldHead);
      }
      tail = null;
      head = null;
      size = 0;
      aboveCount = 0;
    }

    /**
     * Drops samples older than the cutoff while four or more remain, so at least three are always
     * kept. The subtraction form stays correct even if the timestamps wrap around.
     */
    void evictOlder(long cutoff) {

      while (size >= 4 && head != null && cutoff - head.timestamp > 0) {
        Sample oldHead = head;
        if (oldHead.above) {
          aboveCount--;
        }
        size--;
        head = oldHead.next;
        if (head == null) {
          tail = null;
        }
        poolRef.recycle(oldHead);
      }
    }

    void add(long timestamp, boolean above) {
      // Sensor timestamps are in nanoseconds, so the window is 0.5 s.
      evictOlder(timestamp - 500000000);

      Sample sample = poolRef.obtain();
      sample.timestamp = timestamp;
      sample.above = above;
      sample.next = null;

      if (tail != null) {
        tail.next = sample;
      }
      tail = sample;
      if (head == null) {
        head = sample;
      }

      size++;
      if (above) {
        aboveCount++;
      }
    }

    boolean isShaking() {
      // The window must span at least 250 ms with about 75% of samples above the threshold. For
      // example, size 10 needs 5 + 2 = 7, and size 3 needs 1 + 0 = 1, since the shifts round down.
      return head != null && tail != null && tail.timestamp - head.timestamp >= 250000000 //
          && aboveCount >= (size >> 1) /* 50% */ + (size >> 2) /* 25% */;
    }
  }

  static class Sample {
    /**
     * Time sample was taken.
     */
    long timestamp;

    /**
     * If the acceleration exceeded the threshold.
     */
    boolean above;

    /**
     * Next sample in the queue or pool.
     */
    Sample next;
  }

  /**
   * Lets us re-use the {@link Sample} allocations.
   */
  static class SamplePool {
    private Sample head;

    Sample obtain() {
      Sample result = head;
      if (result == null) {
        result = new Sample();
      } else {
        head = result.next;
      }
      return result;
    }

    /**
     * LIFO stack with no cap. It grows only to the largest window size reached.
     */
    void recycle(Sample sample) {
      sample.next = head;
      head = sample;
    }
  }
}
