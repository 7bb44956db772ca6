/*
 * Plain stand-in for the usb-serial-for-android driver library: a port that writes to and reads
 * from the first interface's bulk endpoints. Line settings are kept but not sent to the device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

/**
 * Open claims interface 0 and keeps its bulk endpoints; write and read then use bulk transfers
 * until close.
 */
public class UsbSerialPort {
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint in;
    private UsbEndpoint out;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        UsbInterface usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) throw new IOException("Cannot claim USB interface");
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
        }
        if (in == null || out == null) throw new IOException("No bulk endpoints on USB device");
        this.connection = connection;
    }

    /**
     * Ignores its arguments, unlike the library, whose drivers send these line settings to the
     * device.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null || connection.bulkTransfer(out, src, src.length, timeout) < 0) throw new IOException("USB write failed");
    }

    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        return Math.max(0, connection.bulkTransfer(in, dest, dest.length, timeout));
    }

    public void close() {
        if (connection != null) connection.close();
        connection = null;
    }
}
