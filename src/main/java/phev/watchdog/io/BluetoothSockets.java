/*
 * connect() blocks the calling thread, and any IOException from creating or connecting the socket
 * goes to the caller.
 */
package phev.watchdog.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial-port (SPP) RFCOMM socket of an OBD adapter, connected.
 */
public class BluetoothSockets {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static BluetoothSocket createSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        return socket;
    }
}
