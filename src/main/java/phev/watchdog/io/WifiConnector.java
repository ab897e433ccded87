/*
 * Opens a TCP socket to a Wi-Fi adapter address on an AsyncTask while the calling thread waits on
 * get() for the result. Every failure, whether a connect error, a timeout or an interrupted wait,
 * reaches the caller as an IOException.
 */
package phev.watchdog.io;

import android.os.AsyncTask;

import app.util.DebugLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiConnector {
    private static final DebugLogger LOG = DebugLogger.getInstance();
    private static final String TAG = WifiConnector.class.getName();

    public static Socket openWifiSocket(InetSocketAddress wifiAddress) throws IOException {
        // Only a placeholder; it is replaced by the task's result.
        Socket socket = new Socket();
        LOG.logDebug(TAG, "Starting Wifi connection..");

        try {
            class ConnectTask extends AsyncTask<InetSocketAddress, Void, Socket> {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Socket doInBackground(InetSocketAddress... params) {
                    Socket socket = new Socket();

                    try {
                        // bind(null) chooses an ephemeral local port and address before
                        // connecting.
                        socket.bind(null);
                        // Uses the captured wifiAddress, not params, and gives up after 5000 ms.
                        socket.connect(wifiAddress, 5000);
                    } catch (Exception ex) {
                        LOG.logErrorWithTrace(TAG, "Could not connect to Wifi adapter address (" + wifiAddress.getHostName() + ":" + wifiAddress.getPort() + ")..", ex);
                        // A null result signals the failure to the waiting thread.
                        socket = null;
                    }
                    return socket;
                }

                @Override
                protected void onPostExecute(Socket result) {
                    super.onPostExecute(result);
                }
            }
            // get() blocks the calling thread until the connect attempt ends.
            socket = new ConnectTask().execute(wifiAddress).get();
            if (socket == null) {
                // Thrown inside the try, so it is caught below and rewrapped, with a null message.
                throw new IOException();
            }
        } catch (Exception ex) {
            LOG.logErrorWithTrace(TAG, "There was an error while establishing Wifi connection..", ex);
            throw new IOException(ex.getMessage());
        }

        return socket;
    }
}
