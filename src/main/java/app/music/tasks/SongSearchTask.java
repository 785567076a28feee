/*
 * Runs a prepared request body through ApiTask and reports to a SongSearchListener: onStart first,
 * then status and three lists mapped from the "songs", "artists" and "albums" keys.
 */
package app.music.tasks;

import com.braverel.utils.ApiTask;

import app.music.listeners.SongSearchListener;
import okhttp3.RequestBody;

public class SongSearchTask extends ApiTask {
    private SongSearchListener listener;

    public SongSearchTask(SongSearchListener listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, list("songs", ApiTask::song), list("artists", ApiTask::artist),
                list("albums", ApiTask::album));
    }
}
