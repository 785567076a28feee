/*
 * Runs one prepared form post off the main thread and leaves the parsed reply in json for
 * subclasses, with code(), message() and list() reading it. Callers subclass it anonymously and
 * override onPostExecute on the main thread; the status is "1" whenever any JSON came back, so the
 * server's own verdict must be read from code(). The static parsers turn one JSON object into one
 * app item.
 */
package com.braverel.utils;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.function.Function;

import app.core.items.Playlist2;
import app.item.Banner;
import app.items.Album;
import app.items.Song;
import app.items.User;
import app.models.Artist;
import app.models.Category;
import okhttp3.RequestBody;

/**
 * Posts one request to the music server in the background; onPostExecute gets "1" when the server answered
 * with JSON (then in json), "0" when not. Holds the one parser of each item.
 */
public class ApiTask extends AsyncTask<String, Void, String> {
    private RequestBody body;
    protected JSONObject json;

    public ApiTask(RequestBody body) {
        this.body = body;
    }

    @Override
    protected String doInBackground(String... params) {
        // json is set on the background thread and read in onPostExecute, which AsyncTask runs
        // only after doInBackground returns.
        json = ApiHelper.post(body);
        return json == null ? "0" : "1";
    }

    /**
     * Gives "" when no JSON came back or the key is missing, so comparing it with "1" or "-1" is
     * simply false.
     */
    protected String code() {
        return json == null ? "" : json.optString("code");
    }

    protected String message() {
        return json == null ? "" : json.optString("message");
    }

    protected <T> ArrayList<T> list(String key, Function<JSONObject, T> parser) {
        ArrayList<T> items = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        // A missing key or a non-array value gives an empty list; an element that is not an object
        // reaches the parser as null.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parser.apply(array.optJSONObject(i)));
        }
        return items;
    }

    /**
     * Missing keys become empty strings through optString, so a partial object still yields an
     * item.
     */
    public static Song song(JSONObject o) {
        return new Song(o.optString("id"), o.optString("title"), o.optString("artist"), o.optString("album"),
                o.optString("url"), o.optString("duration"));
    }

    public static Album album(JSONObject o) {
        return new Album(o.optString("id"), o.optString("name"), o.optString("image"), o.optString("total_songs"),
                o.optString("artist"));
    }

    public static Artist artist(JSONObject o) {
        return new Artist(o.optString("id"), o.optString("name"), o.optString("image"), o.optString("total_albums"));
    }

    public static Category category(JSONObject o) {
        return new Category(o.optString("id"), o.optString("name"), o.optString("image"));
    }

    public static Banner banner(JSONObject o) {
        return new Banner(o.optString("id"), o.optString("name"), o.optString("image"));
    }

    public static Playlist2 playlist(JSONObject o) {
        return new Playlist2(o.optString("id"), o.optString("name"), o.optString("image"));
    }

    public static User user(JSONObject o) {
        return new User(o.optString("id"), o.optString("name"), o.optString("email"));
    }
}
