/*
 * Runs a prepared request body through ApiTask and reports to a PlaylistCallback: onStart from
 * onPreExecute, then onEnd with status, code, message and the playlists mapped from "data".
 */
package app.core.tasks;

import com.braverel.utils.ApiTask;

import app.core.interfaces.PlaylistCallback;
import okhttp3.RequestBody;

public class PlaylistLoadTask extends ApiTask {
    private PlaylistCallback listener;

    public PlaylistLoadTask(PlaylistCallback listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onEnd(status, code(), message(), list("data", ApiTask::playlist));
    }
}
