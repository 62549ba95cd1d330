/*
 * Holds the three axis values of the sample that completed a shake; the fields are private and
 * have no getters.
 */
package com.gardatix.chocolate.torch.util;

public class Acceleration {

    public  void setX(float ax) {
        x = ax;
    }
    public  void setY(float ay) {
        y = ay;
    }
    public  void setZ(float az) {
        z = az;
    }

    private float x;
    private float y;
    private float z;
}
