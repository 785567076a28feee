/*
 * Wraps the music server's form-post API and the app's one preferences file, and also holds small
 * screen helpers for dialogs, the status bar colour, banner ads and a tablet check. Building an
 * instance copies the saved server address and login into AppState, so code that builds one and
 * then reads AppState sees the saved values. buildRequest lays out a fixed set of form fields,
 * post sends them to the server's "api" path and parses the reply, and ApiTask runs that off the
 * main thread. The server's app settings are cached as JSON in the preferences and copied into
 * AppState's ad fields by loadOfflineData.
 */
package com.braverel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.braverel.musicplayer.LoginActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.interfaces.ItemClickListener;
import app.items.User;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the music server and keeps the app's saved settings (server address, login, server's app settings).
 */
public class ApiHelper {
    // the app's one preferences file and its keys
    public static final String PREFS = "settings";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String KEY_USER_ID = "user_id", KEY_USER_NAME = "user_name", KEY_USER_EMAIL = "user_email";
    public static final String KEY_APP_SETTINGS = "app_settings";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:18080/";

    // form fields of buildRequest's string slots, in order
    private static final String[] FIELDS = {"title", "artist_id", "search_text", "type", "cat_id", "album_id",
            "artist_name", "playlist_id", "email", "password", "message", "name", "phone", "user_id", "version_code"};
    /**
     * One client is shared by every post, so its connections and threads are reused across
     * requests.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private Context context;
    private ItemClickListener listener;
    private SharedPreferences prefs;

    public ApiHelper(Context context) {
        this(context, null);
    }

    /**
     * Each construction overwrites AppState.serverUrl, user and isLogged with the saved values, so
     * an unsaved change to them is lost when a helper is built.
     */
    public ApiHelper(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AppState.serverUrl = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
        // the saved login, checked against the server by SyncManager
        AppState.user = new User(prefs.getString(KEY_USER_ID, ""), prefs.getString(KEY_USER_NAME, ""), prefs.getString(KEY_USER_EMAIL, ""));
        // Logged in means only that a non-empty id is saved; no login, or a login removed by
        // clearUser, leaves the id empty.
        AppState.isLogged = !AppState.user.getId().isEmpty();
    }

    /**
     * The 15 strings after page fill FIELDS in the same order, so a new field needs an entry at
     * the same index in both FIELDS and values. Every field is sent, empty ones as empty strings;
     * for example the suggestion screen passes its text as the eleventh string, which goes out as
     * "message".
     */
    public static RequestBody buildRequest(String method, int page, String title, String artistId, String searchText,
                                           String type, String catId, String albumId, String artistName,
                                           String playlistId, String email, String password, String message,
                                           String name, String phone, String userId, String versionCode, File file) {
        // file: no request of the app sends one
        String[] values = {title, artistId, searchText, type, catId, albumId, artistName, playlistId, email, password,
                message, name, phone, userId, versionCode};
        FormBody.Builder form = new FormBody.Builder().add("method_name", method).add("page", String.valueOf(page));
        for (int i = 0; i < FIELDS.length; i++) {
            form.add(FIELDS[i], values[i]);
        }
        return form.build();
    }

    /**
     * Posts the body to the server's api and returns its JSON answer, or null when there is none.
     */
    public static JSONObject post(RequestBody body) {
        try {
            // The address is read from AppState at each call and must end in "/" for "api" to
            // become a path, so a changed address takes effect at the next post.
            Request request = new Request.Builder().url(AppState.serverUrl + "api").post(body).build();
            try (Response response = client.newCall(request).execute()) {
                // try-with-resources closes the response after its body is read. Any exception,
                // such as no connection or a body that is not a JSON object, returns null; an HTTP
                // error status whose body is JSON still returns that JSON.
                return new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when an active network exists and is connected; it says nothing about whether the
     * server answers.
     */
    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showMessageDialog(String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Needs a helper built with a listener; the one-argument constructor leaves it null.
     */
    public void handleItemClick(int pos, String type) {
        listener.onItemClick(pos, type);
    }

    public void setupWindow(Window window) {
        TypedValue value = new TypedValue();
        // Paints the status bar with the theme's colorPrimaryDark; the system-bar flag is needed
        // for setStatusBarColor to take effect.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, value, true);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(value.data);
    }

    /**
     * Works as a toggle: a logged-in user is logged out first, and either way the login screen
     * opens.
     */
    public void handleLogin() {
        if (AppState.isLogged) {
            clearUser();
        }
        // after a logout too: the screen returned to (MainActivity.onResume) shows the new login state
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * apply writes the preferences in the background while AppState changes at once, so the
     * in-memory login is current immediately.
     */
    public void saveUser(User user) {
        prefs.edit().putString(KEY_USER_ID, user.getId()).putString(KEY_USER_NAME, user.getName())
                .putString(KEY_USER_EMAIL, user.getEmail()).apply();
        AppState.user = user;
        AppState.isLogged = true;
    }

    /**
     * With the three keys gone, the next constructor reads empty defaults and sees a logged-out
     * user.
     */
    public void clearUser() {
        prefs.edit().remove(KEY_USER_ID).remove(KEY_USER_NAME).remove(KEY_USER_EMAIL).apply();
        AppState.user = new User("", "", "");
        AppState.isLogged = false;
    }

    /**
     * Large and extra-large screen layouts count as tablets; small and normal ones do not.
     */
    public boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public void showBannerAd(LinearLayout layout) {
        // Nothing is added unless the cached server settings turned banner ads on through
        // loadOfflineData.
        if (AppState.showBannerAds) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AppState.bannerAdId);
            layout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Counts device songs with that album id, asking only for the _ID column; a null cursor counts
     * as 0.
     */
    public int getAlbumSongCount(int albumId) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)}, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Fetches the server's app settings in the background, saves them and puts them into AppState.
     */
    public void loadOnlineData() {
        // Only a reply with code "1" replaces the cache, so a failed or rejected fetch keeps the
        // previous settings; the whole reply is stored and loadOfflineData reads its top-level
        // keys.
        new ApiTask(buildRequest("app_settings", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)) {
            @Override
            protected void onPostExecute(String status) {
                if (code().equals("1")) {
                    prefs.edit().putString(KEY_APP_SETTINGS, json.toString()).apply();
                    loadOfflineData();
                }
            }
        }.execute();
    }

    public void loadOfflineData() {
        try {
            // Before the first successful fetch the default "{}" is an empty object, so every
            // optString gives "", both ad flags are false and the ad ids empty. A flag is on only
            // for the exact string "true".
            JSONObject settings = new JSONObject(prefs.getString(KEY_APP_SETTINGS, "{}"));
            AppState.showBannerAds = settings.optString("banner_ads").equals("true");
            AppState.showNativeAds = settings.optString("native_ads").equals("true");
            AppState.nativeAdType = settings.optString("native_ad_type");
            AppState.nativeAdId = settings.optString("native_ad_id");
            AppState.bannerAdId = settings.optString("banner_ad_id");
        } catch (JSONException e) {
            // Only the parse of the stored string can throw, so a bad cache leaves AppState's ad
            // fields as they were.
            e.printStackTrace();
        }
    }
}
