/*
 * Plain stand-in for the usb-serial-for-android driver library (not served by any registry
 * reachable here): only the members the player calls. Each attached USB device is offered as a
 * serial driver with one port that moves bytes over the device's bulk endpoints; with no device
 * attached it finds none.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getInterfaceCount() > 0) {
                drivers.add(new UsbSerialDriver(device));
            }
        }
        return drivers;
    }
}
