/*
 * Runs a prepared request body through ApiTask, calling the AlbumSearchListener's onStart in
 * onPreExecute and onResult in onPostExecute with status, code, message and albums mapped from
 * "data".
 */
package app.music.asynctask;

import com.braverel.utils.ApiTask;

import app.music.interfaces.AlbumSearchListener;
import okhttp3.RequestBody;

public class AlbumSearchTask extends ApiTask {
    private AlbumSearchListener listener;

    public AlbumSearchTask(AlbumSearchListener listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, code(), message(), list("data", ApiTask::album));
    }
}
