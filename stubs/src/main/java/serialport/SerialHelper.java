// Stand-in for the serial-port library that talks to the tablet's u-blox chip. The chip is part of
// the device, so opening always succeeds and every frame sent is recorded in SENT.
package serialport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialHelper {

    /** A copy of every frame sent on any port, in order. */
    public static final List<byte[]> SENT = Collections.synchronizedList(new ArrayList<>());

    private final String port;
    private volatile boolean open;

    public SerialHelper(String port, int baudRate) {
        this.port = port;
    }

    public void open() throws IOException {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void send(byte[] data) {
        if (!open) {
            throw new IllegalStateException("Serial port " + port + " is not open");
        }
        SENT.add(data.clone());
    }

    public void close() {
        open = false;
    }
}
