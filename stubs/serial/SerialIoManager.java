// Small replacement for the outside USB-serial driver library's I/O manager: holds the read
// request on the port's bulk IN endpoint.
package serial;

import android.hardware.usb.UsbRequest;

public final class SerialIoManager {
    public final UsbRequest usbRequest;

    public SerialIoManager(UsbRequest usbRequest) {
        this.usbRequest = usbRequest;
    }
}
