// Small replacement for the outside USB-serial driver library's port: a CDC-ACM port driven
// through Android's USB API (line coding and control lines by control transfers, data by bulk
// transfers on the CDC data interface).
package serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;

import serialbuffer.ReadBuffer;

/**
 * Each setter stores its value and at once sends the whole line coding, with no check on its
 * argument, unlike the library's CDC ACM port, whose setParameters throws on a non-positive baud
 * rate or an unknown stop-bit or parity value.
 */
public final class SerialDevice {
    private static final int REQUEST_TYPE = 0x21; // class request to the interface, host to device
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT = 5000;

    private final UsbDeviceConnection connection;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private UsbEndpoint outEndpoint;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int parity;
    private int stopBits = 1;
    private int flowControl;
    public SerialIoManager ioManager;
    public ReadBuffer readBuffer;

    private SerialDevice(UsbDeviceConnection connection, UsbInterface controlInterface, UsbInterface dataInterface) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
    }

    public static SerialDevice create(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface control = null;
        UsbInterface data = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = intf;
            } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && bulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && bulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null) {
                data = intf;
            }
        }
        return data == null ? null : new SerialDevice(connection, control, data);
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint endpoint = intf.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    public boolean open() {
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        outEndpoint = bulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, bulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN))) {
            return false;
        }
        ioManager = new SerialIoManager(request);
        readBuffer = new ReadBuffer();
        return true;
    }

    public void setBaudRate(int baudRate) throws IOException {
        this.baudRate = baudRate;
        setLineCoding();
    }

    public void setDataBits(int dataBits) throws IOException {
        this.dataBits = dataBits;
        setLineCoding();
    }

    /** 0 none, 1 odd, 2 even, 3 mark, 4 space: the CDC parity codes. */
    public void setParity(int parity) throws IOException {
        this.parity = parity;
        setLineCoding();
    }

    /** 0 none, 1 one, 2 two, 3 one and a half. */
    public void setStopBits(int stopBits) throws IOException {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /** 0 none, 1 RTS/CTS, 2 RTS/CTS with XON/XOFF, 3 XON/XOFF: the RTS modes raise RTS and DTR. */
    public void setFlowControl(int flowControl) throws IOException {
        this.flowControl = flowControl;
        control(SET_CONTROL_LINE_STATE, flowControl == 1 || flowControl == 2 ? 0x03 : 0, null);
    }

    public void write(byte[] data) throws IOException {
        // The timeout is fixed at 5 seconds here, while the library's write takes it from its
        // caller.
        if (connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT) < 0) {
            throw new IOException("Write to the serial port failed");
        }
    }

    private void setLineCoding() throws IOException {
        // Any stop-bit value but 2 or 3, including 0, gives format 0 here, while the library
        // throws for a value it does not know.
        int charFormat = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        control(SET_LINE_CODING, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) charFormat, (byte) parity, (byte) dataBits});
    }

    private void control(int request, int value, byte[] data) throws IOException {
        int index = controlInterface == null ? 0 : controlInterface.getId();
        if (connection.controlTransfer(REQUEST_TYPE, request, value, index, data, data == null ? 0 : data.length, TIMEOUT) < 0) {
            throw new IOException("Control transfer to the serial port failed");
        }
    }
}
