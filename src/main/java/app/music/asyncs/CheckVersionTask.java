/*
 * The request is built in the constructor, so AppState.user must be set before a CheckVersionTask
 * is created. onPreExecute calls the listener's onStart. onPostExecute writes AppState first and
 * then calls onEnd, so the listener can already read the new values.
 */
package app.music.asyncs;

import android.content.Context;
import android.content.pm.PackageManager;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.ApiTask;
import com.braverel.utils.AppState;

import app.music.listeners.ApiListener;

/**
 * Asks the server whether this build must be updated; sets AppState.isUpdateRequired and latestVersionCode.
 */
public class CheckVersionTask extends ApiTask {
    private ApiListener listener;

    public CheckVersionTask(Context context, ApiListener listener) {
        super(ApiHelper.buildRequest("app_version", 0, "", "", "", "", "", "", "", "", "", "", "", "", "",
                AppState.user.getId(), versionCode(context), null));
        this.listener = listener;
    }

    /**
     * Returns the installed versionCode as text, or "" when the package manager cannot find this
     * package.
     */
    private static String versionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        if (code().equals("1")) {
            // Only the exact text "true" sets the flag: "TRUE", "1" or a missing key (which
            // optString reads as "") all give false.
            AppState.isUpdateRequired = json.optString("update_required").equals("true");
            AppState.latestVersionCode = json.optString("version_code");
        }
        listener.onEnd(status, code(), message());
    }
}
