/*
 * Sends logged battery and trip records, and member requests, to a server as JSON POSTs over
 * HTTPS, appending each request body to a timestamped upload log. A single instance from
 * getInstance keeps the preferences, log file and server choice fixed at construction. The sync
 * methods select unsynced rows for a VIN and pass their keys to the upload methods, which re-read
 * each row on a background thread, post it through postJson and mark it synced only on a COUNT "1"
 * reply. Upload progress goes out on the EventBus as EnumHolder-wrapped NetStatus values:
 * NET_SENDING first, then NET_IDLE or NET_ERROR.
 */
package app.stations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.preference.PreferenceManager;

import app.battery.BatteryData;
import app.battery.BatteryLogStore;
import app.battery.TripLogStore;
import app.battery.VehicleStats;
import app.model.EnumHolder;
import app.status.NetStatus;
import app.util.AesCipher;
import app.util.DebugLogger;
import app.util.StringCodec;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import phev.watchdog.R;

public class LogUploader {
    private static final String TAG = LogUploader.class.getName();

    // Turns the encoded base URL back into the server address
    private static final StringCodec urlProvider = new StringCodec();

    /**
     * Stays null until the first getInstance call creates it.
     */
    private static LogUploader instance = null;

    private DebugLogger logger = DebugLogger.getInstance();
    /**
     * Only named in the constructor; the FileWriter in postJson creates the file on its first
     * append.
     */
    private File logFile;
    private SharedPreferences prefs;
    /**
     * Kept from the first getInstance call and used later on worker threads to look up preference
     * keys.
     */
    private Context context;
    // The server the settings name; empty means the encoded one below.
    private String serverUrl;

    /**
     * Never used as an address directly; postJson passes it through urlProvider.transform with
     * false whenever serverUrl is empty.
     */
    private String encodedBaseUrl = "l4qJjIjA1teHnpCChJOFk4eKgovFhIycyIeWl4aWks+vtq3z";
    /**
     * Milliseconds; a stalled read raises an IOException, so postJson returns an empty string.
     */
    private int readTimeout = 10000;
    /**
     * Milliseconds allowed for the connection to open.
     */
    private int connectTimeout =  15000;
    /**
     * Inclusive bounds of the random batch size the sync methods request when syncAll is false.
     */
    private int minLimit = 5;
    private int maxLimit = 20;

    /**
     * Reads the server setting only here, so a later change in the settings is not seen by this
     * instance; also prepares the log directory and picks this session's log name.
     */
    protected LogUploader (Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        serverUrl = prefs.getString(context.getString(R.string.pref_net_upload_server_key), "");

        //
        // Create log directory if it doesn't exists and open a log file with a timestamped name
        Resources res = context.getResources();
        String dir_name =  res.getString(R.string.default_dirname_logging);
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The logs live in Downloads/<default_dirname_logging>/net.
        File log_dir = new File(path.getAbsolutePath() + File.separator + dir_name + File.separator + "net");
        if (!log_dir.exists()) {
            // If this fails, the appends in postJson fail and are only logged; uploads still go
            // ahead.
            log_dir.mkdirs();
        }

        // Clean-up older logs, keep only last 10
        File[] files = log_dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().startsWith("UploadLog_");
            }
        });
        if (files != null) {
            // Names carry a zero-padded timestamp, so sorting by name puts the oldest first; with
            // 13 files the loop deletes indices 0 to 2.
            Arrays.sort(files);
            // Runs only when more than 10 files exist; this session's file does not exist yet, so
            // up to 11 can remain afterwards.
            for (int i = 0; i < files.length - 10; i++)
                files[i].delete();
        }

        // Gives names like UploadLog_<year>_<month>_<day>_<hour>_<minute>_<second>.log, which
        // match the cleanup filter's UploadLog_ prefix.
        String timeFormat = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis()));
        String name = "UploadLog" + timeFormat + ".log";
        logFile = new File(log_dir, name);
    }

    /**
     * Turns any value into a SQL string literal for the selection clauses: String.valueOf first,
     * then single quotes are doubled and the whole is quoted, so AB'1 becomes 'AB''1' and null
     * becomes the text 'null', not SQL NULL.
     */
    private static String sqlLiteral(Object value)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Creates the instance on the first call; later calls return it and ignore their context
     * argument.
     */
    public static LogUploader getInstance (Context context)
    {
        if (instance == null)
        {
            instance = new LogUploader(context);
        }

        return instance;
    }

    /**
     * Posts postData to the chosen server with method appended and returns the response body, or
     * an empty string after any IOException; callers then get a JSONException when they parse that
     * empty string.
     */
    private String postJson(String method, String postData)
    {
        String result = "";
        HttpsURLConnection connection = null;
        BufferedOutputStream outputStream=null;
        InputStream is = null;

        try {
            // serverUrl wins when it is non-empty; the method name is appended as is, e.g.
            // check_member.php.
            URL url = new URL((serverUrl.equals("") ? urlProvider.transform(encodedBaseUrl, false) : serverUrl) + method);

            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The declared length must equal the bytes written below, so both come from
            // postData.getBytes().
            connection.setFixedLengthStreamingMode(postData.getBytes().length);

            //
            // Set some headers
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");

            connection.connect();
            logger.logDebug(TAG, "sending to server = " + postData);

            //
            // Append the request to the upload log, a failed write must not stop the upload
            try (FileWriter fileWriter = new FileWriter(logFile.getAbsoluteFile(), true)) {
                // The body is logged before it is sent, so a request appears in the log even if
                // sending then fails.
                fileWriter.write(postData + "\n");
                fileWriter.flush();
            } catch (IOException e)  {
                logger.logError(TAG, "Write to net log file failed: " + e.toString());
            }

            outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(postData.getBytes());
            outputStream.flush();

            is = connection.getInputStream();
            StringBuilder total = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // callers parse it.
            while ((line = r.readLine()) != null) {
                total.append(line);
            }

            result = total.toString();
            logger.logDebug(TAG, "response from server = " + result);

        } catch (IOException e) {
            // A timeout or an HTTP error status raised by getInputStream lands here, leaving
            // result empty.
            e.printStackTrace();
        } finally {
            try {
                // Each close is skipped when that step was never reached; failures here are only
                // printed.
                if (outputStream != null) outputStream.close();
                if (is != null) is.close();
                if (connection != null) connection.disconnect();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * For a non-empty netId, encrypts it with a newly created AES key and, on a new thread, posts
     * it to check_member.php, then sets the contributor preference and the
     * pref_other_hideable_action_bar_option_key preference from the reply.
     */
    public void verifyMember(String netId) {
        // An empty netId sends nothing; a null netId throws NullPointerException here.
        if (!netId.equals("")) {
            SecretKey aesKey = null;
            try {
                aesKey = AesCipher.createKey();
                logger.logDebug(TAG, "key generated successfully..");
            } catch (Exception e) {
                logger.logErrorWithTrace(TAG, "could not generate key..", e);
            }

            // Stays null if key creation or encryption fails; the request is still sent with that
            // value.
            String encodedNetId = null;
            if (aesKey != null) {
                try {
                    encodedNetId = AesCipher.encryptAndEncode(netId, aesKey, 11);
                } catch (Exception e) {
                    logger.logErrorWithTrace(TAG, "could not encode request/response..", e);
                }
            }
            // Copied into a final local so the anonymous Runnable can capture it.
            final String netId_temp = encodedNetId;

            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        JSONObject postedData = new JSONObject();
                        postedData.put("NET_ID", netId_temp);

                        String postData = postedData.toString();
                        String responseData = postJson("check_member.php", postData);

                        // An empty reply from postJson throws JSONException here, which is printed
                        // and leaves the preferences unchanged.
                        JSONObject responseToRequest = new JSONObject(responseData);
                        // Only the string values "0" and "1" change anything; a numeric COUNT or
                        // any other string leaves both preferences as they were, and a missing
                        // COUNT throws JSONException.
                        if (responseToRequest.get("COUNT").equals("0")) {
                            // Non-member
                            prefs.edit().putBoolean(context.getResources().getString(R.string.pref_contributor), false).apply();
                            prefs.edit().putBoolean(context.getResources().getString(R.string.pref_other_hideable_action_bar_option_key), true).apply();
                        } else if (responseToRequest.get("COUNT").equals("1")) {
                            // Member
                            prefs.edit().putBoolean(context.getResources().getString(R.string.pref_contributor), true).apply();
                            prefs.edit().putBoolean(context.getResources().getString(R.string.pref_other_hideable_action_bar_option_key), false).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Same key creation, encryption and background post as verifyMember, sent to
     * freeze_member.php; the reply is parsed only so that a non-JSON answer is printed, and
     * nothing is stored.
     */
    public void freezeMember(String netId) {
        if (!netId.equals("")) {
            SecretKey aesKey = null;
            try {
                aesKey = AesCipher.createKey();
                logger.logDebug(TAG, "key generated successfully..");
            } catch (Exception e) {
                logger.logErrorWithTrace(TAG, "could not generate key..", e);
            }

            String encodedNetId = null;
            if (aesKey != null) {
                try {
                    encodedNetId = AesCipher.encryptAndEncode(netId, aesKey, 11);
                } catch (Exception e) {
                    logger.logErrorWithTrace(TAG, "could not encode request/response..", e);
                }
            }
            final String netId_temp = encodedNetId;

            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        JSONObject postedData = new JSONObject();
                        postedData.put("NET_ID", netId_temp);

                        String postData = postedData.toString();
                        String responseData = postJson("freeze_member.php", postData);

                        JSONObject responseToRequest = new JSONObject(responseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * A null or empty list does nothing; otherwise one background thread handles the items in
     * order and ends with NET_IDLE if every sent record was confirmed, or NET_ERROR if any post
     * failed.
     */
    public void uploadBatteryData(final List<UploadItem> items, final BatteryLogStore store)
    {
        if(items != null && items.size() > 0)
        {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    EventBus.getDefault().post(new EnumHolder(NetStatus.NET_SENDING));
                    boolean result = true;
                    for(UploadItem item : items)
                    {
                        // Re-reads the row by ID, app id and VIN, and only if BATTERY_CAPACITY
                        // lies between 1 and 60 inclusive; the ID goes in unquoted, the text keys
                        // through sqlLiteral. Example: id 7, app A, VIN V gives ID=7 AND
                        // ID_APP='A' AND VIN='V' AND BATTERY_CAPACITY between 1 and 60.
                        String selection = "ID=" + item.getId()
                                + " AND " + "ID_APP" + "=" + sqlLiteral(item.getAppId())
                                + " AND " + "VIN" + "=" + sqlLiteral(item.getVin())
                                + " AND " + "BATTERY_CAPACITY" + " between 1 and 60" + " ";
                        List<BatteryData> cells = store.readRecords2(null, selection, null, null, null, "1");

                        // A row filtered out by the query, or a null entry, is skipped without
                        // turning the outcome into NET_ERROR.
                        if (cells.size() == 1) {
                            if(cells.get(0) == null)
                                continue;

                            try {
                                JSONObject postedData = new JSONObject();

                                ContentValues cv = store.toContentValues(cells.get(0));
                                for( Map.Entry<String, Object> kv : cv.valueSet()) {
                                    // Null column values become JSONObject.NULL, so the key is
                                    // still sent with a JSON null.
                                    postedData.put(kv.getKey(), kv.getValue() != null ? kv.getValue() : JSONObject.NULL);
                                }

                                String postData = postedData.toString();
                                // Synced is set true and stored only when the server answers COUNT
                                // "1"; otherwise the stored record is left as it was.
                                cells.get(0).setSynced(false);

                                // Produces post_batt_data_v11.php; trimming String.valueOf(11)
                                // still gives "11".
                                String responseData = postJson("post_batt_data_v" + String.valueOf(11).trim() + ".php", postData);
                                JSONObject responseToRequest = new JSONObject(responseData);

                                // Only the string "1" counts as confirmation; a numeric 1 or any
                                // other answer marks the run as failed.
                                if (responseToRequest.get("COUNT").equals("1")) {
                                    cells.get(0).setSynced(true);
                                    store.updateRecord(cells.get(0));
                                } else {
                                    result = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = false;
                            }
                        }
                    }

                    EventBus.getDefault().post(result ? new EnumHolder(NetStatus.NET_IDLE) : new EnumHolder(NetStatus.NET_ERROR));
                }
            }).start();
        }
    }

    /**
     * Same flow as uploadBatteryData for trips, posting to post_trip_data_v11.php; a trip is sent
     * only if its odometer advanced and, when timeThreshold is positive, it ended before that
     * time.
     */
    public void uploadTripData(final List<UploadItem> items, final TripLogStore store, final long timeThreshold)
    {
        if(items != null && items.size() > 0)
        {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    EventBus.getDefault().post(new EnumHolder(NetStatus.NET_SENDING));
                    boolean result = true;
                    for(UploadItem item : items) {
                        // Example: with timeThreshold 0 the END_DATE clause is left out; with 1000
                        // it adds AND END_DATE < 1000. END_ODOMETER-START_ODOMETER > 0 drops trips
                        // that did not move.
                        String selection = "ID=" + item.getId()
                                + " AND " + "ID_APP" + "=" + sqlLiteral(item.getAppId())
                                + " AND " + "VIN" + "=" + sqlLiteral(item.getVin())
                                + " AND " + "END_ODOMETER" + "-" + "START_ODOMETER" + " > 0" + " "
                                + (timeThreshold > 0 ? "AND " + "END_DATE" + " < " + timeThreshold : "");
                        List<VehicleStats> trips = store.readRecords3(null, selection, null, null, null, "1");

                        if (trips.size() == 1) {
                            if(trips.get(0) == null)
                                continue;

                            try {
                                JSONObject postedData = new JSONObject();

                                ContentValues cv = store.toContentValues(trips.get(0));
                                for( Map.Entry<String, Object> kv : cv.valueSet()) {
                                    postedData.put(kv.getKey(), kv.getValue() != null ? kv.getValue() : JSONObject.NULL);
                                }

                                String postData = postedData.toString();
                                // Synced is set true and stored only when the server answers
                                // COUNT "1".
                                trips.get(0).setSynced(false);

                                String responseData = postJson("post_trip_data_v" + String.valueOf(11).trim() + ".php", postData);
                                JSONObject responseToRequest = new JSONObject(responseData);

                                if (responseToRequest.get("COUNT").equals("1")) {
                                    trips.get(0).setSynced(true);
                                    store.updateRecord(trips.get(0));
                                } else {
                                    result = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = false;
                            }
                        }
                    }

                    EventBus.getDefault().post(result ? new EnumHolder(NetStatus.NET_IDLE) : new EnumHolder(NetStatus.NET_ERROR));
                }
            }).start();
        }
    }

    /**
     * Runs the unsynced-row query on the calling thread, then passes only the keys to
     * uploadBatteryData, which re-reads and filters each row on its worker thread.
     */
    public void syncBatteryDataForVin(String selectedVinNumber, BatteryLogStore batteryLogStore, boolean syncAll)
    {
        String selection = "VIN" + "=" + sqlLiteral(selectedVinNumber)
                + " AND " + "FLAG_SYNCED" + " = 0";

        // Without syncAll only a random batch between minLimit and maxLimit records is sent
        String limit = syncAll ? null : String.valueOf(new Random().nextInt(maxLimit - minLimit + 1) + minLimit);

        // With the defaults, nextInt(16)+5 gives a limit of 5 to 20 rows; with syncAll a null
        // limit goes straight to readRecords2.
        List<BatteryData> cells = batteryLogStore.readRecords2(null, selection, null, null, null, limit);
        // A null or empty result starts no thread and posts no NetStatus event.
        if(cells != null && cells.size() != 0)
        {
            List<UploadItem> vals = new ArrayList<>();
            for(int i = 0; i < cells.size(); i++)
            {
                BatteryData data = cells.get(i);
                // Keeps only the keys; the full record is read again in uploadBatteryData.
                UploadItem item = new UploadItem(data.getRecordId(), data.getAppId(), data.getVin());
                vals.add(item);
            }

            uploadBatteryData(vals, batteryLogStore);
        }
    }

    /**
     * Same as syncBatteryDataForVin for trips; startDateUpload becomes uploadTripData's
     * timeThreshold, so 0 or less drops the END_DATE filter.
     */
    public void syncTripDataForVin(String selectedVinNumber, TripLogStore tripLogStore, long startDateUpload, boolean syncAll)
    {
        String selection = "VIN" + "=" + sqlLiteral(selectedVinNumber)
                + " AND " + "FLAG_SYNCED" + " = 0 ";

        // Without syncAll only a random batch between minLimit and maxLimit records is sent
        String limit = syncAll ? null : String.valueOf(new Random().nextInt(maxLimit - minLimit + 1) + minLimit);

        List<VehicleStats> trips = tripLogStore.readRecords3(null, selection, null, null, null, limit);

        if(trips != null && trips.size() != 0)
        {
            List<UploadItem> vals = new ArrayList<>();
            for(int i = 0; i < trips.size(); i++)
            {
                VehicleStats stats = trips.get(i);
                UploadItem item = new UploadItem(stats.getRecordId(), stats.getAppId(), stats.getVin());
                vals.add(item);
            }

            uploadTripData(vals, tripLogStore, startDateUpload);
        }
    }

    /**
     * Same key creation, encryption and background post as freezeMember, sent to
     * unfreeze_member.php; nothing from the reply is stored.
     */
    public void unfreezeMember(String netId) {
        if (!netId.equals("")) {
            SecretKey aesKey = null;
            try {
                aesKey = AesCipher.createKey();
                logger.logDebug(TAG, "key generated successfully..");
            } catch (Exception e) {
                logger.logErrorWithTrace(TAG, "could not generate key..", e);
            }

            String encodedNetId = null;
            if (aesKey != null) {
                try {
                    encodedNetId = AesCipher.encryptAndEncode(netId, aesKey, 11);
                } catch (Exception e) {
                    logger.logErrorWithTrace(TAG, "could not encode request/response..", e);
                }
            }
            final String netId_temp = encodedNetId;

            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        JSONObject postedData = new JSONObject();
                        postedData.put("NET_ID", netId_temp);

                        String postData = postedData.toString();
                        String responseData = postJson("unfreeze_member.php", postData);

                        JSONObject responseToRequest = new JSONObject(responseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Carries the three keys the upload methods use to re-select one row; A types the id and B
     * types both the app id and the VIN, and the sync methods create it as a raw type.
     */
    public static class UploadItem<A, B>
    {
        private A id;
        private B appId;
        private B vin;

        public UploadItem(A id, B appId, B vin)
        {
            this.id = id;
            this.appId = appId;
            this.vin = vin;
        }

        public B getAppId()
        {
            return appId;
        }

        public A getId()
        {
            return id;
        }

        public B getVin()
        {
            return vin;
        }
    }
}
