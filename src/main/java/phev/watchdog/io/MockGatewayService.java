package phev.watchdog.io;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.model.OptionFlag;
import app.model2.ObdJob;
import app.obd.core.data.TripColumn;
import app.obd.core.pid.ObdCommand;
import app.util.DebugLogger;

import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.ObdResetCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;
import com.github.pires.obd.exceptions.BusInitException;
import com.github.pires.obd.exceptions.NoDataException;
import com.github.pires.obd.exceptions.UnableToConnectException;
import com.github.pires.obd.exceptions.UnknownErrorException;

import obd.phev.api.commands.protocol.HeadersOnCommand;

import org.greenrobot.eventbus.EventBus;

import phev.watchdog.R;

/**
 * This service simulates an OBDII bluetooth connection.
 */
public class MockGatewayService extends BaseGatewayService {

    private static final DebugLogger LOG = DebugLogger.getInstance();
    private static final String TAG = MockGatewayService.class.getName();

    /**
     * Advanced only when an ODOMETER answer is found, so other commands are searched again from
     * the last odometer line. The next odometer lookup starts past the previous one.
     */
    private long filePosition;
    private String header;

    private RandomAccessFile logFile;

    public MockGatewayService() {
        filePosition=0;
        header="";
    }

    /**
     * This method is responsible for passing through log files as input
     * commands and finding the next appropriate response based on what
     * the command was. This allows to simulate what kind of values will
     * stream into the app in a realistic manner.
     *
     * @param command the command to answer
     * @return response byte[]
     */
    private byte[] buildResponse(com.github.pires.obd.commands.ObdCommand command) {
        // A header command stores its text from the fifth character on as the header to match in
        // column 2, and is answered "OK".
        if( command.getName().equals(TripColumn.HEADER.getColumnName()) ) {
            header = ObdCommand.getCommand(command).substring(4);
            return "OK".getBytes();
        }

        String cmd = ObdCommand.getCommand(command);

        // Commands starting with "AT" are answered "OK" without reading the file.
        if( cmd.substring(0,2).equals("AT") ) return "OK".getBytes();

        try{
            // The log is opened on first use and kept open until stop. Its path is Downloads/<logging
            // dir>/obd2/obd2_log.csv.
            if( logFile == null ) logFile = new RandomAccessFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                File.separator + getResources().getString(R.string.default_dirname_logging) + File.separator +
                "obd2/obd2_log.csv", "r");
            logFile.seek(filePosition);
            //read file to seek the header
            for(int i=0;i<1;i++){
                //read lines until the end of file
                String line;
                while((line = logFile.readLine()) != null) {
                    String[] split = line.split(";");

                    // Lines are ";"-separated: column 2 is the header, column 3 the command,
                    // column 4 the bracketed answer. Lines with another header or command are
                    // skipped.
                    if( split.length < 5
                            || !split[2].trim().equals(header.trim())
                            || !split[3].trim().equals(cmd.trim())
                    ) continue;

                    String retRaw = split[4].replace("[","").replace("]","");
                    if( command.getName().equals(TripColumn.ODOMETER.getColumnName()) ) filePosition = logFile.getFilePointer();

                    return retRaw.getBytes();
                }
            }
        }
        catch(Exception e){
            return "CAN ERROR".getBytes();
        }

        return "NO DATA".getBytes();
    }

    @Override
    protected void processQueue() throws InterruptedException {
        LOG.logDebug(TAG, "Executing queue..");

        // Main loop:
        // We continuously wait for incoming job requests and process them (if we can).

        ObdJob job = null;
        // 0: take the next job from the queue, 1: run the previous job again
        int rerun=0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Same take-or-rerun alternation as the Bluetooth service. Here, however, a rerun
                // always resets the job to NEW, and the pause is a fixed 100 ms.
                if(rerun==0) {
                    job = jobQueue.take();
                } else job.setState(ObdJob.JobState.NEW);

                LOG.logDebug(TAG, "Got " + job.getClass() + " #" + job.getId() + " from queue..");
                if (job.getState().equals(ObdJob.JobState.NEW)) {
                    job.setState(ObdJob.JobState.RUNNING);
                    LOG.logDebug(TAG, "Job state is NEW. Run it (" + job.getCommand().getName() + ")..");
                    // The canned answer is fed in as the input stream; whatever the command writes
                    // is discarded.
                    job.getCommand().run(new ByteArrayInputStream( buildResponse( job.getCommand() ) ), new ByteArrayOutputStream() );

                    job.setState(ObdJob.JobState.FINISHED);
                    LOG.logDebug(TAG, "Job is finished..");
                    rerun = 1;
                }
                else LOG.logError(TAG, "Job state was not new, so it shouldn't be in queue..");
            } catch (InterruptedException i) {
                Thread.currentThread().interrupt();
            }
            catch (UnableToConnectException | UnknownErrorException | BusInitException ce) {
                if (job != null) job.setState(ObdJob.JobState.COMMUNICATION_ERROR);
                LOG.logErrorWithTrace(TAG, "Communication error..", ce);
            }
            catch( NoDataException nd ) {
                job.setState(ObdJob.JobState.NO_DATA);
                LOG.logErrorWithTrace(TAG, "Command returned NO DATA..", nd);
            }
            catch( Exception e1 ) {
                if (job != null) job.setState(ObdJob.JobState.EXECUTION_ERROR);
                LOG.logErrorWithTrace(TAG, "Command not supported..", e1);
            }

            if (job != null) onJobDone(job);

            rerun = (rerun + 1) % 2;

            Thread.sleep(100);
        }
    }


    /**
     * Start and configure the connection to the OBD interface.
     */
    @Override
    public void start() {
        // There is no connection to open. Configuration jobs are queued back to back with no
        // pause, and the service is marked initialized at once.
        LOG.logDebug(TAG, "Starting " + getClass().getName() + " service..");

        installReplayFile();

        LOG.logDebug(TAG, "Queuing jobs for connection configuration..");

        // obd message config
        enqueue(new ObdJob(new ObdResetCommand()));
        enqueue( new ObdJob( new LineFeedOffCommand() ) );

        enqueue( new ObdJob( new TimeoutCommand( 62 ) ) );

        enqueue( new ObdJob( new SelectProtocolCommand( ObdProtocols.ISO_15765_4_CAN ) ) );
        enqueue(new ObdJob(new HeadersOnCommand()));

        lastUpdateTime = 0;

        LOG.logDebug(TAG, "Initialization jobs queued.");

        initialized = true;

        EventBus.getDefault().post(new OptionFlag("ivwOBDStatus", true));
        EventBus.getDefault().post(new OptionFlag("", true));
    }

    /**
     * Puts the replay file shipped with the app (assets/obd2/obd2_log.csv) where buildResponse
     * reads it, unless a recording is already there.
     */
    private void installReplayFile() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                File.separator + getResources().getString(R.string.default_dirname_logging) + File.separator + "obd2/obd2_log.csv");
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try (java.io.InputStream in = getAssets().open("obd2/obd2_log.csv")) {
            java.nio.file.Files.copy(in, file.toPath());
        } catch (Exception e) {
            LOG.logErrorWithTrace(TAG, "Could not install the replay file..", e);
        }
    }

    /**
     * Stop OBD connection and queue processing.
     */
    @Override
    public void stop() {
        // Drops pending jobs and stops the service. There is no socket to close.
        LOG.logDebug(TAG, "Stopping service..");

        notificationManager.cancel(1);
        jobQueue.clear();
        initialized = false;

        EventBus.getDefault().post(new OptionFlag("ivwOBDStatus", false));
        EventBus.getDefault().post(new OptionFlag("", false));

        // close the log file
        if (logFile != null)
            try {
                logFile.close();
            } catch (IOException e) {
                LOG.logErrorWithTrace(TAG, "Error closing log file..", e);
            }

        stopSelf();
    }
}
