/*
 * Presents four buttons: three fetch a world map, a script or a texture pack from URLs in string
 * resources, and one starts the launcher, with every job handed to a single ModDownloader. The
 * activity listens both for clicks and for loading results. Each download call receives the shared
 * progress dialog and this activity as its listener. Launcher import replies that come back
 * through onActivityResult end in the same success and failure toasts.
 */
package com.example.mod_robots;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import theendmod.minecraft.mcpe.R;

public class MyActivity extends Activity implements LoadingListener, View.OnClickListener {

    // File name, without extension, of the script and texture pack under games/mods/.
    static final String NAME = "robots";
    private ModDownloader downloader;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        // Built once per activity; every button reuses this downloader together with the one
        // progress dialog created next.
        downloader = new ModDownloader(this);
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        findViewById(R.id.map).setOnClickListener(this);
        findViewById(R.id.script).setOnClickListener(this);
        findViewById(R.id.textures).setOnClickListener(this);
        findViewById(R.id.run).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.map) {
            downloader.downloadMap(getString(R.string.map_url), progress, this);
        } else if (id == R.id.script) {
            downloader.downloadJs(NAME, getString(R.string.script_url), progress, this);
        } else if (id == R.id.textures) {
            downloader.downloadTextures(NAME, getString(R.string.textures_url), progress, this);
        } else if (!downloader.run()) {
            Toast.makeText(this, R.string.blocklauncher_failed, Toast.LENGTH_LONG).show();
        }
    }

    // The launcher answers the script (9999) and texture pack (9998) imports that ModDownloader starts.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than 9999 and 9998 are left to the superclass call above. RESULT_OK
        // gives the success toast, and any other code, RESULT_CANCELED included, gives the failure
        // toast.
        if (requestCode != 9999 && requestCode != 9998) return;
        if (resultCode == RESULT_OK) {
            loadingFinished();
        } else {
            onFailure();
        }
    }

    @Override
    public void loadingFinished() {
        Toast.makeText(this, R.string.loading_finished, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_LONG).show();
    }
}
