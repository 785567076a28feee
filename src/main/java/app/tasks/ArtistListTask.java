/*
 * Runs a prepared request body through ApiTask, calling the ArtistListListener's onStart in
 * onPreExecute and onResult in onPostExecute with status, code, message and artists mapped from
 * "data".
 */
package app.tasks;

import com.braverel.utils.ApiTask;

import app.listeners.ArtistListListener;
import okhttp3.RequestBody;

public class ArtistListTask extends ApiTask {
    private ArtistListListener listener;

    public ArtistListTask(ArtistListListener listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, code(), message(), list("data", ApiTask::artist));
    }
}
