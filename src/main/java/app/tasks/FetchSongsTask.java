/*
 * Runs a prepared request body through ApiTask, calling the SongsCallback's onStart in
 * onPreExecute and onResult in onPostExecute with status, code, message and songs mapped from
 * "data".
 */
package app.tasks;

import com.braverel.utils.ApiTask;

import app.interfaces.SongsCallback;
import okhttp3.RequestBody;

public class FetchSongsTask extends ApiTask {
    private SongsCallback listener;

    public FetchSongsTask(SongsCallback listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, code(), message(), list("data", ApiTask::song));
    }
}
