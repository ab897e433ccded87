/*
 * Requests stations near a latitude and longitude from an HTTPS server and hands the parsed JSON
 * array to EventBus subscribers. requestStations posts NET_SENDING, runs httpGet on a new thread,
 * then returns to the caller's thread through a Handler. There it posts a JsonArrayHolder followed
 * by NET_IDLE, or a null holder followed by NET_ERROR when the body does not parse as a JSON
 * array.
 */
package app.stations;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.model.EnumHolder;
import app.model.JsonArrayHolder;
import app.status.NetStatus;
import app.util.DebugLogger;
import app.util.StringCodec;
import phev.watchdog.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class StationFetcher {
    private static final String TAG = StationFetcher.class.getName();
    private static StationFetcher instance = null;

    /**
     * Both values are passed through StringCodec.transform(..., false) on each request and are
     * never used as stored.
     */
    private static String encodedBaseUrl = "l4qJjIjA1teWhpzanIKUnoyGjJ6Mj4SJl8iMi8yU0s+vsbQ=";
    private static String encodedApiKey = "zMjgitRFv6OjqkCYvg/MmnkLvVON17yVpPCI8rVP43K7o0y2";
    private static StringCodec decoder = new StringCodec();
    private DebugLogger logger = DebugLogger.getInstance();

    private int readTimeoutMs = 20000;
    private int connectTimeoutMs = 30000;
    // The server the settings name; empty means the encoded one above.
    private String serverUrl;

    protected StationFetcher(Context context) {
        // Read only once here, and the instance is kept as a singleton, so a later change to this
        // setting is not seen by it.
        serverUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_net_stations_server_key), "");
    }

    /**
     * Returns the body with its line breaks dropped, since readLine strips them and the lines are
     * appended directly. A non-200 status or any exception gives the empty string. The two URL
     * parts are joined as they are, so stringUrl must bring its own "?".
     */
    private String httpGet(String baseUrl, final String stringUrl){
        HttpsURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String response = "";
        try {
            URL url = new URL(baseUrl +stringUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-length", "0");
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setReadTimeout(readTimeoutMs);
            urlConnection.setConnectTimeout(connectTimeoutMs);
            urlConnection.connect();
            int statusCode;
            logger.logDebug(TAG, "getting from server");
            statusCode = urlConnection.getResponseCode();
            if (statusCode ==  200) {
                inputStream = urlConnection.getInputStream();
                StringBuilder stringBuilder = new StringBuilder("");
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));
                while ((response = bReader.readLine()) != null) {
                    stringBuilder.append(response);
                }
                response = stringBuilder.toString();
                logger.logDebug(TAG, "response from server = " + response);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // urlConnection stays null when the URL could not be built or opened. The
            // NullPointerException from disconnect is then caught below.
            try {
                if(outputStream != null) outputStream.close();
                if(inputStream != null) inputStream.close();
                urlConnection.disconnect();
            } catch (IOException | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return response;
    }

    public static StationFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new StationFetcher(context);
        }
        return instance;
    }

    public void requestStations(final double latitude, final double longitude) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, and results are delivered back on that thread.
        final Handler handler = new Handler();
        EventBus.getDefault().post(new EnumHolder(NetStatus.NET_SENDING));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = httpGet(serverUrl.equals("") ? decoder.transform(encodedBaseUrl, false) : serverUrl, "?output=json&key=" + decoder.transform(encodedApiKey, false) + "&maxresults=10&statustypeid=10,20,50,75&distanceunit=km&compact=true&verbose=false&latitude=" + Double.toString(latitude) + "&longitude=" + Double.toString(longitude));
                    // An empty response from a failed httpGet makes this throw JSONException,
                    // which sends control down the NET_ERROR path.
                    final JSONArray array =  new JSONArray(response);
                    handler.post (new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new JsonArrayHolder(array));
                            EventBus.getDefault().post(new EnumHolder(NetStatus.NET_IDLE));
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post (new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new JsonArrayHolder(null));
                            EventBus.getDefault().post(new EnumHolder(NetStatus.NET_ERROR));
                        }
                    });
                }
            }
        }).start();
    }

}
