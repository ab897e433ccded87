/*
 * Process-wide logger that writes to Logcat when debugging is on and appends to numbered files in
 * a debug folder under public Downloads when file logging is on. startSession must run before any
 * logging with file logging on, because it sets logDir, logFile and the starting rotation index;
 * endSession writes a closing banner. Each write reopens the file in append mode. When a write
 * would push the file past 10 MiB, logging moves to the next file, keeping at most ten files named
 * name.000.log to name.009.log.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.stats.NumberUtils;
import phev.watchdog.R;

public class DebugLogger {

    private static final String logTag = DebugLogger.class.getName();
    private static final int MAX_LOG_FILE_SIZE = 10485760;
    private static DebugLogger instance = null;
    private File logDir;
    private int rotationIndex = 0;
    private File logFile;
    private FileWriter writer;
    private boolean debugEnabled;
    private boolean fileLogging;

    protected DebugLogger() {}

    /**
     * The first call creates the single instance; every later call returns that same object.
     */
    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }
        return instance;
    }

    /**
     * Produces day-month-year and the time to the second, with a dot between the date and the
     * time.
     */
    private String timestamp() {
        return new SimpleDateFormat("dd-MM-yyyy.HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns the printed stack trace, or null if printing it throws; the PrintWriter autoflushes
     * so the trace lines reach the byte stream before toString.
     */
    private  static final String stackTraceToString(Throwable e) {
        try {
            ByteArrayOutputStream bs=new ByteArrayOutputStream();
            e.printStackTrace(new PrintWriter(bs, true));
            return bs.toString();
        }
        catch (Exception ex){
            return null;
        }

    }

    private void appendToFile(String data){
        try {
            long fsize=logFile.length();
            // data.length() counts chars, not bytes, so the 10 MiB limit is only approximate for
            // non-ASCII text.
            if(fsize+data.length()>MAX_LOG_FILE_SIZE) {
                String fn=logFile.getName();
                // The base name is everything before the first dot, so app.003.log gives app.
                String fname=fn.split("\\.")[0];
                // While fewer than ten slots are used, logging simply moves to the next index, so
                // 003 becomes 004.
                if(rotationIndex+1<10) {
                    rotationIndex++;
                }else{
                    // All ten slots are full: 000 is deleted and each existing file shifts down
                    // one slot, 001 to 000 through 009 to 008. n counts the files kept, so the new
                    // file takes index n, normally 9.
                    int n=0;
                    for(int i=0;i<10;i++){
                        logFile=new File(logDir,fname+"."+String.format("%03d",i) +".log");
                        if(logFile.exists()){
                            if(i==0){
                                logFile.delete();
                            }else{
                                logFile.renameTo(new File(logDir,fname+"."+String.format("%03d",n) +".log"));
                                n++;
                            }
                        }
                    }
                    rotationIndex=n;
                }
                logFile=new File(logDir,fname+"."+String.format("%03d",rotationIndex)+".log");
            }
            File file = logFile.getAbsoluteFile();
            // The file is opened and closed on every write, so no handle stays open between calls;
            // an IOException is reported to Logcat and the data is dropped.
            writer = new FileWriter(file, true);
            writer.write(data);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(logTag, "Write to debug file failed: " + e.toString());
            try { if (writer != null) writer.close(); } catch (IOException x) { }
        }
    }

    public void endSession() {
        // Writes only if the last startSession turned file logging on; otherwise logFile may be
        // unset.
        if(fileLogging) {
            appendToFile("\n");
            appendToFile("************* finish " + timestamp() + " *************\n");
            appendToFile("\n");
        }
    }

    public void startSession(Context ctx, boolean debugEnabled, boolean fileLogging, String folder, String filename) {

        this.debugEnabled = debugEnabled;
        this.fileLogging = fileLogging;
        // A null or empty name falls back to a string resource.
        if(filename==null||filename.equals(""))filename= ctx.getString(R.string.filename_for_logging);
        File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        logDir = new File(storage.getAbsolutePath() + File.separator + folder + File.separator + "debug");
        logDir.mkdirs();
        File[] logFiles = logDir.listFiles();
        String[] lfc;
        // Only files shaped like name.NNN.log are considered. With file logging on, they set the
        // starting index; with it off, they are deleted.
        for (int i = 0; logFiles != null && i < logFiles.length; i++) {
            lfc = logFiles[i].getName().split("\\.");
            if (lfc.length == 3&&lfc[0].equals(filename)) {
                if(lfc[2].equals("log")) {
                    if(this.fileLogging) {
                        // Resumes at the highest index found, so files 000 and 004 give 4;
                        // rotationIndex is never reset, so a later session in the same process
                        // keeps at least the earlier value.
                        rotationIndex = Math.max(rotationIndex, NumberUtils.parseIntOr(lfc[1], 0));
                    }else{
                        logFiles[i].delete();
                    }
                }
            }
        }
        // With file logging off, logFile stays unset, which is safe only because every write path
        // checks fileLogging first.
        if(!this.fileLogging)return;
        logFile =new File(logDir,filename+"."+String.format("%03d",rotationIndex)+".log");
        appendToFile("\n");
        appendToFile("************* start " + timestamp() + " *************\n");
        appendToFile("\n");
    }

    public void logError(String tag,String message) {
        if(this.debugEnabled) {
            Log.e(tag, message);
        }
        if(this.fileLogging) {
            appendToFile(timestamp()+" [ERROR] : "+tag+" : "+ message+"\n");
        }
    }

    public void logErrorWithTrace(String tag,String message,Throwable e) {
        if(this.debugEnabled) {
            Log.e(tag, message,e);
        }
        if(this.fileLogging) {
            // This goes through logError, so with both flags on Logcat receives the entry twice:
            // once with the throwable and once with the trace as text.
            logError(tag,message+ "\n[STACKTRACE] : "+stackTraceToString(e));
        }
    }

    /**
     * Logs the class and method that called it, as a trace mark.
     */
    public static void log() {
        // Frame 0 is log() itself; frame 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        getInstance().logDebug(caller.getClassName(), caller.getMethodName() + "()");
    }

    public void logDebug(String tag,String message) {

        if(this.debugEnabled) {
            Log.d(tag,message);
        }

        if(this.fileLogging) {
            appendToFile(timestamp()+": "+tag+" : "+ message+"\n");
        }

    }

}
