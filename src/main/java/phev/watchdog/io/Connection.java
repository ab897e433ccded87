/*
 * Wraps one transport socket, Bluetooth or TCP over Wi-Fi, behind a single set of stream and state
 * calls. connectBluetooth or connectWifi records the target, clears the other one and calls
 * connect, which opens the matching socket through BluetoothSockets or WifiConnector.
 * getInputStream, getOutputStream, isConnected and close then branch on whichever target is
 * non-null. One of the connect methods must be called before the streams are used.
 */
package phev.watchdog.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.util.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection{
    private static final DebugLogger LOG = DebugLogger.getInstance();
    private static final String TAG = Connection.class.getName();

    /**
     * The device and address fields choose the transport; after either connect method, at most one
     * of them is non-null.
     */
    private BluetoothSocket bluetoothSocket = null;
    private Socket wifiSocket = null;
    private BluetoothDevice bluetoothDevice = null;
    private InetSocketAddress wifiAddress = null;

    public Connection(){}

    /**
     * Does nothing when no target is set. A close failure is logged with its trace and rethrown as
     * a new IOException that carries only the message.
     */
    public void close() throws IOException {
        try {
            if (bluetoothDevice != null) {
                bluetoothSocket.close();
            } else if (wifiAddress != null) {
                wifiSocket.close();
            }
        } catch(IOException closeException) {
            LOG.logErrorWithTrace(TAG, "Error closing socket..", closeException);
            throw new IOException(closeException.getMessage());
        }
    }

    /**
     * Returns false without opening anything when neither target is set. Connection errors are
     * logged and rethrown as an IOException with the message only, so the original cause is not
     * attached.
     */
    public boolean connect() throws IOException {
        if (bluetoothDevice != null) {
            try {
                bluetoothSocket = BluetoothSockets.createSocket(bluetoothDevice);
            } catch (Exception ex) {
                Log.e(TAG, "There was an error while establishing Bluetooth connection..", ex);
                throw new IOException(ex.getMessage());
            }
        } else if (wifiAddress != null) {
            try {
                wifiSocket = WifiConnector.openWifiSocket(wifiAddress);
            } catch (Exception ex) {
                Log.e(TAG, "There was an error while establishing Wifi connection..", ex);
                throw new IOException(ex.getMessage());
            }
        }
        return isConnected();
    }

    /**
     * Clearing wifiAddress means a Bluetooth call replaces any earlier Wi-Fi choice; connectWifi
     * does the reverse.
     */
    public boolean connectBluetooth(BluetoothDevice bluetoothDevice) throws IOException {
        this.bluetoothDevice = bluetoothDevice;
        this.wifiAddress = null;
        return connect();
    }

    public boolean connectWifi(InetSocketAddress wifiAddress) throws IOException {
        this.bluetoothDevice = null;
        this.wifiAddress = wifiAddress;
        return connect();
    }

    public InputStream getInputStream() throws IOException {
        if (bluetoothDevice != null) {
            return bluetoothSocket.getInputStream();
        } else if(wifiAddress != null)
            return wifiSocket.getInputStream();

        // Reached only when no target has been set.
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        if (bluetoothDevice != null) {
            return bluetoothSocket.getOutputStream();
        } else if(wifiAddress != null)
            return wifiSocket.getOutputStream();

        return null;
    }

    /**
     * Returns false when no target is set, or when the socket for the chosen target has not been
     * created.
     */
    public boolean isConnected() {
        if (bluetoothDevice != null) {
            if (bluetoothSocket != null) {
                return bluetoothSocket.isConnected();
            }
        } else if (wifiAddress != null) {
            if (wifiSocket != null) {
                return  wifiSocket.isConnected();
            }
        }

        return false;
    }
}
