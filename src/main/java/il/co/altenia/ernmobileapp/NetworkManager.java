/*
 * Each post builds the URL from a stored base address plus the handler name, then does the
 * blocking HTTP exchange on a new thread. Its result comes back through a main-looper Handler, so
 * NetworkListener callbacks run on the UI thread, one per call. The single instance shares only
 * that Handler, so calls run on their own and may finish in any order.
 */
package il.co.altenia.ernmobileapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import il.co.altenia.ernmobileapp.Helpers.SharedPreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts JSON to the server's handlers off the main thread and answers on the main thread.
 */
public class NetworkManager {

    /**
     * Preference holding the server's base address; when empty DEFAULT_BASE_ADDRESS is used.
     */
    public static final String SERVER_ADDRESS_KEY = "ServerAddress";
    public static final String DEFAULT_BASE_ADDRESS = "https://www.company.example/MobileAPIChannel/";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private static NetworkManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface NetworkListener {
        void OnSuccess(String response);

        void OnFailure(String response);
    }

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }

        return instance;
    }

    private NetworkManager() { }

    /**
     * OnSuccess gets the body of a 2xx answer. OnFailure gets the body of any other answer, or the
     * error's text when there is no body.
     */
    public void post(String function, JSONObject params, Context context, final NetworkListener listener) {
        // Preferences are read and params serialised on the calling thread, so the worker touches
        // only the final address and byte array.
        final String address = getBaseAddress(context) + function;
        final byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String response;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The exact UTF-8 byte length is declared up front, so the body streams
                    // without buffering and the length header counts bytes, not characters.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(body);
                    outputStream.close();

                    int code = connection.getResponseCode();
                    success = code >= 200 && code < 300;
                    // A non-2xx answer is read from the error stream, which can be null;
                    // readStream then gives an empty string.
                    response = readStream(success ? connection.getInputStream() : connection.getErrorStream());
                    if (!success && response.isEmpty()) {
                        // An empty error body is replaced, so a status failure reaches OnFailure
                        // as, for example, "HTTP 500".
                        response = "HTTP " + code;
                    }
                } catch (Exception e) {
                    // An exception before the status is read leaves success false, so OnFailure
                    // gets the exception's text.
                    response = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                // These copies exist because the anonymous Runnable can capture only effectively
                // final locals.
                final boolean isSuccess = success;
                final String result = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            listener.OnSuccess(result);
                        } else {
                            listener.OnFailure(result);
                        }
                    }
                });
            }
        }).start();
    }

    private String getBaseAddress(Context context) {
        String address = new SharedPreferencesHelper(context).getString(SERVER_ADDRESS_KEY, "");
        if (address == null || address.isEmpty()) {
            return DEFAULT_BASE_ADDRESS;
        }

        // A stored base without a trailing slash gets one, so base "x" with function "F.ashx"
        // gives "x/F.ashx".
        return address.endsWith("/") ? address : address + "/";
    }

    private static String readStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        // Collects 8 KB chunks until the end of the stream and decodes once, so a UTF-8 character
        // split across chunks stays whole.
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        inputStream.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
