/*
 * Runs a prepared request body through ApiTask, calling the CategoryListListener's onStart in
 * onPreExecute and onResult in onPostExecute with status, code, message and categories mapped from
 * "data".
 */
package app.tasks;

import com.braverel.utils.ApiTask;

import app.listeners.CategoryListListener;
import okhttp3.RequestBody;

public class CategoryListTask extends ApiTask {
    private CategoryListListener listener;

    public CategoryListTask(CategoryListListener listener, RequestBody body) {
        super(body);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        listener.onResult(status, code(), message(), list("data", ApiTask::category));
    }
}
