/*
 * Sends one payload to a USB serial device described by command.commandString, configuring the
 * port from comma-separated settings before the write. The command field must be assigned before
 * runSerialCommand is called. If the app has no permission for the device yet, the first call
 * registers permissionReceiver, asks UsbManager for access and returns; a later call with
 * permissionRequested true either runs or fails without asking again. When the command has a
 * validation string, a read into the port's read buffer is queued after the write.
 */
package app.command;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.HashMap;

import buffers.BufferHolder;
import events.LogEvent;
import serial.SerialDevice;
import serial.SerialIoManager;
import serialbuffer.ReadBuffer;
import uk.org.xibo.command.Command;
import uk.org.xibo.log.Log;
import uk.org.xibo.xmds.XmdsLogger;

public final class Rs232Command extends BaseCommand {
    public Command command;
    public final BufferHolder buffer = new BufferHolder(2);
    /**
     * Registered with the context only when a permission request is made.
     */
    public final UsbPermissionReceiver permissionReceiver = new UsbPermissionReceiver(this, 1);

    public Rs232Command() {
        super(0);
    }

    /**
     * Returns true when the payload was written or a permission request is pending, and false
     * after any failure, which is logged rather than thrown.
     */
    public final boolean runSerialCommand(boolean permissionRequested) {
        UsbDeviceConnection connection = null;
        try {
            // Layout is prefix|settings|payload, where settings are
            // name,baud,dataBits,parity,stopBits,flowControl and an optional hex flag, e.g.
            // "x|/dev/bus/usb/001/002,9600,8,none,one,none|hello".
            String[] split = this.command.commandString.split("\\|");
            UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList.isEmpty()) {
                throw new Exception("No devices connected");
            }
            String[] settings = split[1].split(",");
            // getDeviceList is keyed by device name, so settings[0] must match that name exactly.
            UsbDevice usbDevice = deviceList.get(settings[0]);
            if (usbDevice == null) {
                throw new Exception("Device " + settings[0] + " not found");
            }
            connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                // The PendingIntent and the receiver's filter use the same action string, so the
                // receiver gets the system's answer to this request.
                if (!permissionRequested) {
                    PendingIntent broadcast = PendingIntent.getBroadcast(this.context, 0, new Intent("uk.org.xibo.alarms.GRANTED_USB_PERMISSION"), 0);
                    IntentFilter intentFilter = new IntentFilter("uk.org.xibo.alarms.GRANTED_USB_PERMISSION");
                    this.context.registerReceiver(this.permissionReceiver, intentFilter);
                    usbManager.requestPermission(usbDevice, broadcast);
                    XmdsLogger.log(new LogEvent(this.context.getApplicationContext(), 2, "RunnableCommand - processRs232Command", "Requesting permission to use requested USB device"), true);
                    // true here means the app is waiting for the user's answer, not that anything
                    // was sent.
                    return true;
                }
                throw new Exception("Still no permission on second request to run command");
            }
            SerialDevice port = SerialDevice.create(usbDevice, connection);
            if (port == null) {
                throw new Exception("No driver for given device, even generic CDC driver could not be loaded");
            } else if (port.open()) {
                // Baud and data bits must be numbers; a value such as "fast" throws
                // NumberFormatException, and the outer catch turns that into false.
                port.setBaudRate(Integer.parseInt(settings[1]));
                port.setDataBits(Integer.parseInt(settings[2]));
                String parity = settings[3];
                // Parity, stop bits and flow control each take a number passed through unchanged,
                // or a name; an empty field fails parseInt and so reaches the name list, where it
                // maps to 1 for parity and 3 for flow control but throws for stop bits.
                try {
                    port.setParity(Integer.parseInt(parity));
                } catch (NumberFormatException ignored) {
                    if (parity.equalsIgnoreCase("none")) {
                        port.setParity(0);
                    } else if (parity.equalsIgnoreCase("")) {
                        port.setParity(1);
                    } else if (parity.equalsIgnoreCase("even")) {
                        port.setParity(2);
                    } else if (parity.equalsIgnoreCase("mark")) {
                        port.setParity(3);
                    } else if (parity.equalsIgnoreCase("space")) {
                        port.setParity(4);
                    } else {
                        throw new Exception("Invalid Parity: " + parity);
                    }
                }
                String stopBits = settings[4];
                try {
                    port.setStopBits(Integer.parseInt(stopBits));
                } catch (NumberFormatException ignored) {
                    if (stopBits.equalsIgnoreCase("none")) {
                        port.setStopBits(0);
                    } else if (stopBits.equalsIgnoreCase("one")) {
                        port.setStopBits(1);
                    } else if (stopBits.equalsIgnoreCase("two")) {
                        port.setStopBits(2);
                    } else if (stopBits.equalsIgnoreCase("onepointfive")) {
                        port.setStopBits(3);
                    } else {
                        throw new Exception("Invalid Stop Bits: " + stopBits);
                    }
                }
                String flowControl = settings[5];
                try {
                    port.setFlowControl(Integer.parseInt(flowControl));
                } catch (NumberFormatException ignored) {
                    if (flowControl.equalsIgnoreCase("none")) {
                        port.setFlowControl(0);
                    } else if (flowControl.equalsIgnoreCase("")) {
                        port.setFlowControl(3);
                    } else if (flowControl.equalsIgnoreCase("requesttosend")) {
                        port.setFlowControl(1);
                    } else if (flowControl.equalsIgnoreCase("requesttosendxonxoff")) {
                        port.setFlowControl(2);
                    } else {
                        throw new Exception("Invalid Flow Control: " + flowControl);
                    }
                }
                // A seventh setting of "1" means the payload is hex encoded
                if (settings.length < 7 || !settings[6].equals("1")) {
                    // A plain payload is encoded with the platform default charset.
                    port.write(split[2].getBytes());
                } else {
                    // Spaces are removed first, so "0A 1B" sends the two bytes 0x0A and 0x1B;
                    // Guava's base16 decoding expects upper-case digits and an even count, and
                    // otherwise throws, which fails the command.
                    port.write(BaseEncoding.base16().decode(split[2].replace(" ", "")));
                }
                // The read is only queued here; nothing in this method waits for the reply or
                // compares it with the validation string.
                if (!Strings.isNullOrEmpty(this.command.validationString)) {
                    SerialIoManager ioManager = port.ioManager;
                    if (ioManager != null) {
                        ReadBuffer readBuffer = port.readBuffer;
                        ByteBuffer data;
                        synchronized (readBuffer) {
                            data = (ByteBuffer) readBuffer.buffer;
                        }
                        // Queues a request to fill that buffer with up to 16384 bytes.
                        ioManager.usbRequest.queue(data, 16384);
                    }
                }
                return true;
            } else {
                throw new Exception("Serial port could not be opened, I/O or CDC driver error");
            }
        } catch (Exception e) {
            Log.withTag("Rs232Command").error("", e.getMessage());
            return false;
        } finally {
            // Closing the connection also releases the port's claimed interfaces
            if (connection != null) {
                connection.close();
            }
        }
    }
}
