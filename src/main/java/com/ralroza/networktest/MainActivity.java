package com.ralroza.networktest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * The launcher: runs a speed test with {@link DownloadSpeedUtil} on the URL typed in and shows
 * its callbacks.
 */
public class MainActivity extends Activity implements DownloadSpeedUtil.DownloadSpeedCallback {

    private DownloadSpeedUtil downloadSpeedUtil;
    private EditText urlEdit;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        urlEdit = findViewById(R.id.url_edit);
        statusText = findViewById(R.id.status_text);
        downloadSpeedUtil = new DownloadSpeedUtil(this);
        findViewById(R.id.start_button).setOnClickListener(v -> startTest());
        findViewById(R.id.stop_button).setOnClickListener(v -> downloadSpeedUtil.stopDownload());
    }

    private void startTest() {
        // The util deletes every file in this folder when a run ends, so it holds only the download.
        File dir = new File(getCacheDir(), "speedtest");
        dir.mkdirs();
        try {
            downloadSpeedUtil.startDownload(urlEdit.getText().toString().trim(),
                    new File(dir, "download.tmp").getPath());
        } catch (IllegalArgumentException e) {
            // OkHttp rejects an empty or malformed URL before any request is made.
            onDownloadFailed(e.getMessage());
        }
    }

    // -1 means the server did not say how large the file is.
    private String orUnknown(long value) {
        return value >= 0 ? String.valueOf(value) : getString(R.string.unknown);
    }

    @Override
    public void onDownloadStart(long totalSize) {
        statusText.setText(getString(R.string.status_size, orUnknown(totalSize)));
    }

    @Override
    public void onRealTimeSpeed(String speed, String unit, int progress, long downloaded, long total) {
        String percent = progress >= 0 ? progress + "%" : getString(R.string.unknown);
        statusText.setText(getString(R.string.status_speed, speed, unit, percent, downloaded));
    }

    @Override
    public void onDownloadSuccess(String speed, String unit, long totalBytes, long totalSize, double timeSeconds) {
        statusText.setText(getString(R.string.status_average, speed, unit, totalBytes, timeSeconds));
    }

    @Override
    public void onDownloadFailed(String errorMsg) {
        statusText.setText(getString(R.string.status_failed, errorMsg));
    }
}
