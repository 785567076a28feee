/*
 * Runs an ApiTask request for the home screen. It tells the callback when the request starts, then
 * hands it the reply's banners, albums, artists and songs lists, passing "0" as the code whenever
 * the status is not "1".
 */
package app.asynctask;

import com.braverel.utils.ApiTask;

import app.interfaces.HomeDataCallback;
import okhttp3.RequestBody;

public class HomeDataTask extends ApiTask {
    private HomeDataCallback listener;

    public HomeDataTask(HomeDataCallback listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResponse(status.equals("1") ? code() : "0", message(), list("banners", ApiTask::banner),
                list("albums", ApiTask::album), list("artists", ApiTask::artist), list("songs", ApiTask::song));
    }
}
