/*
 * Sends one serial command through the first USB serial adapter found and can read back a reply.
 * run locates the driver and opens the device. It then parses the command string into a payload
 * and a hex flag, and writes the payload at 9600 baud, 8 data bits, no parity and 1 stop bit. It
 * returns the device's reply text, or an empty string when no device, no permission, a parse error
 * or an I/O error occurs. Each of these failures is logged rather than thrown.
 */
package com.solvenor.digitalsignageplayer.action

import android.content.Context
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.solvenor.digitalsignageplayer.log.LogMessage
import java.io.IOException
import java.nio.charset.Charset

class Rs232Command(private val context: Context, private val command: Command) {
    private var toSend: String? = null
    private var useHex: Boolean = false

    @Throws(IOException::class)
    fun run(): String {
        var response = ""
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
        if (availableDrivers.isEmpty()) {
            LogMessage.error("Rs232Command", "run", "No USB serial device found")
            return response
        }

        // Only the first detected driver and its first port are used, so any other adapters are
        // ignored.
        val driver = availableDrivers[0]
        val usbDevice = driver.device
        val usbConnection = manager.openDevice(usbDevice)

        if (usbConnection == null) {
            LogMessage.error("Rs232Command", "run", "Permission denied to open USB device")
            return response
        }

        val port = driver.ports[0]
        var opened = false
        try {
            // Parsed inside try so a malformed command is logged and the device connection is
            // still closed.
            parse()
            port.open(usbConnection)
            opened = true
            port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)

            val buffer = if (useHex) {
                // A hex payload is a space-separated list of byte values, so "0A FF" becomes the
                // bytes 0x0A and 0xFF; a token that is not hex throws and is logged by the catch.
                toSend!!.split(" ").map { it.toInt(16).toByte() }.toByteArray()
            } else {
                toSend!!.toByteArray(Charset.defaultCharset())
            }
            port.write(buffer, 1000)

            if (command.isValidationRequired()) {
                val responseBuffer = ByteArray(64)
                // Waits at most 2000 ms and reads at most 64 bytes, which are decoded with the
                // default charset.
                val len = port.read(responseBuffer, 2000)
                response = String(responseBuffer, 0, len)
            }
        } catch (e: Exception) {
            LogMessage.error("Rs232Command", "run", e.message ?: "Unknown error")
        } finally {
            // Closing a port that never opened throws, so the device connection is closed instead.
            if (opened) port.close() else usbConnection.close()
        }

        return response
    }

    private fun parse() {
        if(!command.commandString.startsWith("rs232"))
            throw IllegalArgumentException("Not a RS232 command")

        val commandParts = command.commandString.split("|")
        // The expected layout is rs232|connection settings|payload; a string with fewer than three
        // parts throws here, and run catches the exception.
        val connectionParts = commandParts[1].split(",")
        toSend = commandParts[2]
        // Of the connection fields, only the seventh is read: a value of 1 turns on hex mode, and
        // run ignores the others because it uses fixed port parameters.
        useHex = connectionParts.size >= 7 && connectionParts[6] == "1"
    }
}
