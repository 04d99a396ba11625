// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the backlight is a device,
// so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
