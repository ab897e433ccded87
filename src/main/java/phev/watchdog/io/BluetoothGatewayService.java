package phev.watchdog.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.Toast;

import app.model.OptionFlag;
import app.model2.ObdJob;
import app.stats.NumberUtils;
import app.util.DebugLogger;

import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.BusInitException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;
import com.github.pires.obd.exceptions.UnsupportedCommandException;

import obd.phev.api.commands.protocol.HeadersOnCommand;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import phev.watchdog.R;

/**
 * This service is primarily responsible for communicating with the bluetooth
 * peripheral that interfaces with the vehicle. Each job is taken from a queue,
 * processed in order and run through a socket connection to the remote device.
 */
public class BluetoothGatewayService extends BaseGatewayService {

    private static final DebugLogger LOG = DebugLogger.getInstance();
    private static final String TAG = BluetoothGatewayService.class.getName();

    private BluetoothDevice bluetoothDevice = null;
    private BluetoothSocket socket = null;

    /**
     * Opens the socket, then queues the configuration jobs; they run in the order enqueued. If the
     * socket cannot be created, the service is stopped and an IOException is thrown before
     * anything is queued.
     */
    private void initConnection() throws IOException {
        LOG.logDebug(TAG, "Starting OBD connection..");

        try {
            socket = BluetoothSockets.createSocket(bluetoothDevice);
        } catch (Exception e) {
            LOG.logErrorWithTrace(TAG, "There was an error while establishing Bluetooth connection.", e);

            // Stop service
            stop();
            throw new IOException();
        }

        // Let's configure the connection.
        LOG.logDebug(TAG, "Queueing jobs for connection configuration..");

        enqueue(new ObdJob(new ObdResetCommand()));

        // Pause after the first command before queueing the rest.
        try {
            // This blocks the calling thread for 500 ms. An interrupt is only printed, and
            // configuration continues.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        enqueue(new ObdJob(new EchoOffCommand()));

        enqueue(new ObdJob(new LineFeedOffCommand()));
        enqueue(new ObdJob(new TimeoutCommand(200)));

        enqueue(new ObdJob(new SelectProtocolCommand(ObdProtocols.ISO_15765_4_CAN)));

        enqueue(new ObdJob(new HeadersOnCommand()));

        lastUpdateTime = 0;

        LOG.logDebug(TAG, "Initialization jobs queued.");

        // Set only after every configuration job is queued. processQueue checks it before
        // rerunning a failed job.
        initialized = true;

        // Announce that the connection is up.
        EventBus.getDefault().post(new OptionFlag("ivwOBDStatus", true));
        EventBus.getDefault().post(new OptionFlag("", true));
    }

    /**
     * Takes jobs from the queue and runs them over the Bluetooth socket. A job
     * that did not finish is run once more before the next one is taken. Errors
     * while running a job set its state and are logged.
     *
     * @throws InterruptedException
     */
    @Override
    protected void processQueue() throws InterruptedException {
        LOG.logDebug(TAG, "Executing queue..");

        // Main loop:
        // We continuously wait for incoming job requests and process them (if we can).
        long updatePeriod = getUpdatePeriod();
        ObdJob job = null;
        // 0: take the next job from the queue, 1: run the previous job again
        int rerun = 0;
        // rerun is set to 1 on success, then toggled at the bottom of the loop. A finished job is
        // therefore followed by a new take(), while a failed job is attempted once more. Each job
        // gets at most two attempts.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (rerun == 0) {
                    // Block until a command is available
                    job = jobQueue.take();
                } else if (isInitialized()) job.setState(ObdJob.JobState.NEW);

                LOG.logDebug(TAG, "Got " + job.getClass() + " #" + job.getId() + " from queue..");

                if (job.getState().equals(ObdJob.JobState.NEW)) {
                    job.setState(ObdJob.JobState.RUNNING);
                    LOG.logDebug(TAG, "Job state is NEW. Run it (" + job.getCommand().getName() + ")..");

                    // A closed socket marks the job as failed without throwing, so it gets its
                    // second attempt.
                    if (socket.isConnected()) {
                        job.getCommand().run(socket.getInputStream(), socket.getOutputStream());
                        job.setState(ObdJob.JobState.FINISHED);
                        LOG.logDebug(TAG, "Job is finished..");
                        rerun = 1;
                    }
                    else {
                        job.setState(ObdJob.JobState.EXECUTION_ERROR);
                        LOG.logError(TAG,"Can't run command on a closed socket.");
                    }
                }
                else LOG.logError(TAG,"Job state was not new, so it shouldn't be in queue..");
            } catch (InterruptedException i) {
                // Restores the interrupt flag; Thread.sleep below then throws at once and ends the
                // method.
                Thread.currentThread().interrupt();
            }
            catch (UnsupportedCommandException cnse) {
                if (job != null) job.setState(ObdJob.JobState.NOT_SUPPORTED);
                LOG.logErrorWithTrace(TAG, "Command not supported..", cnse);
            } catch (UnableToConnectException | UnknownErrorException | BusInitException ce) {
                if (job != null) job.setState(ObdJob.JobState.COMMUNICATION_ERROR);
                LOG.logErrorWithTrace(TAG, "Communication error..", ce);
            }
            catch (IOException io_e) {
                // Only an IOException whose message contains "Broken pipe" is marked BROKEN_PIPE;
                // a null message is treated as EXECUTION_ERROR.
                if (job != null)
                    job.setState(io_e.getMessage() != null && io_e.getMessage().contains("Broken pipe") ? ObdJob.JobState.BROKEN_PIPE : ObdJob.JobState.EXECUTION_ERROR);
                LOG.logErrorWithTrace(TAG, "I/O error..", io_e);
            } catch (Exception e) {
                if (job != null) job.setState(ObdJob.JobState.EXECUTION_ERROR);
                LOG.logErrorWithTrace(TAG, "Failed to run command..", e);
            }

            // Called after every attempt, including failures and reruns, so one job can be
            // reported twice.
            if (job != null) onJobDone(job);

            rerun = (rerun + 1) % 2;
            Thread.sleep(updatePeriod);
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }


    @Override
    public void enqueue(ObdJob obdJob) {
        super.enqueue(obdJob);
    }

    /**
     * Start and configure the connection to the OBD interface.
     *
     * @throws IOException
     */
    @Override
    public void start() throws IOException {
        LOG.logDebug(TAG, "Starting service..");

        // preflight
        String deviceAddress = preferences.getString(getResources().getString(R.string.pref_connect_bt_list_devices_option_key), null);
        // No selected device shows a toast, stops the service and throws before any adapter call.
        if (deviceAddress == null || "".equals(deviceAddress)) {
            Toast.makeText(context, getString(R.string.message_bluetooth_no_device), Toast.LENGTH_LONG).show();
            LOG.logError(TAG, "No Bluetooth device has been selected.");
            stop();
            throw new IOException();
        }

        // execute connection
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothDevice = btAdapter.getRemoteDevice(deviceAddress);

        LOG.logDebug(TAG, "Stopping Bluetooth discovery.");
        // Discovery is cancelled before connecting because an ongoing discovery slows down
        // connections.
        btAdapter.cancelDiscovery();

        try {
            initConnection();
        } catch (Exception e) {
            LOG.logErrorWithTrace(TAG, "There was an error while establishing connection..", e);

            stop();
            throw new IOException();
        }
    }

    /**
     * Stop OBD connection and queue processing.
     */
    @Override
    public void stop() {
        LOG.logDebug(TAG, "Stopping service..");

        notificationManager.cancel(1);
        jobQueue.clear();
        initialized = false;

        EventBus.getDefault().post(new OptionFlag("ivwOBDStatus", false));
        EventBus.getDefault().post(new OptionFlag("", false));

        // close socket
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
                LOG.logErrorWithTrace(TAG, "Error closing socket..", e);
            }

        // kill service

        stopSelf();
    }
}
