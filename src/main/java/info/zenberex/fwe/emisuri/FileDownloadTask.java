/*
 * Off the main thread, fetches a JSON array of sound file names from the game server, then
 * downloads each file not yet in the app's private storage. Every request goes through open, which
 * adds the shared headers and the session cookie, rejects non-200 answers and hands the response
 * headers to MainActivity. setListener must be called before execute, because open iterates the
 * headers map. The Boolean result reaches the listener on the main thread.
 */
package info.zenberex.fwe.emisuri;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

// サーバーのサウンドファイル一覧を取得し、未取得のファイルをアプリ内に保存する
public class FileDownloadTask extends AsyncTask<String, Void, Boolean> {
    private final MainActivity activity;
    private DownloadFinishedListener listener;
    private HashMap<String, String> headers;

    public static class DownloadFinishedListener {
        public void onFinished(Boolean result) {
            AppUtil.logDebug("FileDownloadTask finished: " + result);
        }
    }

    public FileDownloadTask(MainActivity activity) {
        this.activity = activity;
    }

    public void setListener(DownloadFinishedListener listener, HashMap<String, String> headers) {
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected Boolean doInBackground(String... baseUrl) {
        try {
            // Paths are appended directly, so baseUrl[0] must end with "/" for
            // ".../game/manageapi/soundlist" to form.
            String list = activity.readStream(open(baseUrl[0] + "game/manageapi/soundlist").getInputStream());
            String[] files = new Gson().fromJson(list, String[].class);
            // Gson returns null for an empty body, and that counts as failure rather than as an
            // empty list.
            if (files == null) {
                return false;
            }
            for (String file : files) {
                // Files already present are skipped, so a later run only fetches what is still
                // missing.
                if (activity.getFileStreamPath(file).exists()) {
                    continue;
                }
                AppUtil.logDebug("ダウンロード: " + file);
                HttpURLConnection http = open(baseUrl[0] + "sound/" + file);
                // try-with-resources closes both streams and finally disconnects even when the
                // copy throws. Any IOException aborts the remaining files and makes the task
                // return false.
                try (InputStream in = http.getInputStream();
                     OutputStream out = activity.openFileOutput(file, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    http.disconnect();
                }
            }
            return true;
        } catch (IOException | JsonParseException e) {
            AppUtil.logError("サウンドダウンロード失敗: " + e);
            return false;
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        for (String name : headers.keySet()) {
            http.addRequestProperty(name, headers.get(name));
        }
        http.addRequestProperty("Cookie", activity.session.getCookieHeader());
        // Non-200 codes become an IOException, so doInBackground's single catch handles HTTP
        // errors and network errors alike.
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + http.getResponseCode() + " " + url);
        }
        // Reached only for successful responses, after the status check.
        activity.handleResponseHeaders(http.getHeaderFields());
        return http;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
