/*
 * The save button checks and normalises the typed address. It then writes the address both to
 * shared preferences under KEY_SERVER_URL and to AppState.serverUrl, so the stored and in-memory
 * values match.
 */
package com.braverel.musicplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;

/**
 * The app's one setting: the music server's address, saved with a closing "/".
 */
public class SettingActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_setting, getString(R.string.settings));
        final EditText serverText = findViewById(R.id.et_setting_server);
        serverText.setText(AppState.serverUrl);
        findViewById(R.id.btn_setting_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim runs before the checks, so an input of only spaces counts as empty and
                // nothing is saved.
                String url = serverText.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(SettingActivity.this, getString(R.string.err_server_address), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!url.endsWith("/")) {
                    // For example, "abc" is saved as "abc/", while "abc/" is kept as typed.
                    url += "/";
                }
                // apply writes in the background; AppState is set right after, so it holds the new
                // address even before the write completes.
                getSharedPreferences(ApiHelper.PREFS, Context.MODE_PRIVATE).edit().putString(ApiHelper.KEY_SERVER_URL, url).apply();
                AppState.serverUrl = url;
                serverText.setText(url);
                Toast.makeText(SettingActivity.this, getString(R.string.setting_saved), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
