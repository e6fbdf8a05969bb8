/*
 * Measures download speed by streaming a URL into a file with OkHttp and reporting the results to
 * a callback on the main thread. startDownload queues an asynchronous call whose worker thread
 * copies the body in 8 KB chunks, updating byte and time counters kept in fields. About every 500
 * ms it posts a speed sample, and at the end it posts the average speed. Success and each failure
 * path finish by deleting every plain file in the save path's parent directory, and so does
 * stopDownload. formatSpeed and getSpeedUnit use the same thresholds, so each number matches its
 * unit.
 */
package com.ralroza.networktest;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadSpeedUtil {

    /**
     * Each method is invoked through mainHandler, so implementations run on the main looper.
     */
    public interface DownloadSpeedCallback {
        void onDownloadStart(long totalSize);

        /**
         * progress is a whole percentage, or -1 when the server gives no length; total is then -1
         * as well.
         */
        void onRealTimeSpeed(String speed, String unit, int progress, long downloaded, long total);

        void onDownloadSuccess(String speed, String unit, long totalBytes, long totalSize, double timeSeconds);

        void onDownloadFailed(String errorMsg);

    }

    /**
     * With no response cache, each test reads from the network, and any single read may stall for
     * up to 60 seconds.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .cache(null)
            .build();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadSpeedCallback callback;
    private Call downloadCall;
    private String savePath;
    /**
     * These counters are written on the OkHttp worker thread and reset at the start of every
     * successful response.
     */
    private long startTime = 0L;
    private long totalReadBytes = 0L;
    private long lastReadBytes = 0L;
    private long lastTime = 0L;
    /**
     * Two fixed decimals with an optional integer part, so 0.5 prints as ".50"; HALF_UP is set in
     * the constructor.
     */
    private final DecimalFormat df = new DecimalFormat("#.00");

    public DownloadSpeedUtil(DownloadSpeedCallback callback) {
        this.callback = callback;
        df.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Returns at once; all progress arrives later through the callback.
     */
    public void startDownload(String fileUrl, String savePath) {
        this.savePath = savePath;
        File tempFile = new File(savePath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        Request request = new Request.Builder().url(fileUrl).build();
        downloadCall = okHttpClient.newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    callback.onDownloadFailed(e.getMessage() != null ? e.getMessage() : "下载失败");
                    clearAllFiles(tempFile.getParentFile());
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    // The body is never read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    mainHandler.post(() -> {
                        callback.onDownloadFailed("请求失败：" + response.code());
                        clearAllFiles(tempFile.getParentFile());
                    });
                    return;
                }

                // contentLength is -1 when the length is unknown, which turns off progress below.
                long totalSize = response.body() != null ? response.body().contentLength() : -1;
                mainHandler.post(() -> callback.onDownloadStart(totalSize));

                // Timing starts at the response, not the request, so connection setup is left out
                // of the speeds.
                startTime = System.currentTimeMillis();
                lastTime = startTime;
                totalReadBytes = 0L;
                lastReadBytes = 0L;

                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(tempFile)) {

                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        totalReadBytes += len;

                        long currentTime = System.currentTimeMillis();
                        // For example, 300,000 bytes in a 600 ms window gives 500,000 B/s, which
                        // reports as "488.28" KB/s.
                        if (currentTime - lastTime >= 500) {
                            // 实时网速计算
                            double timeDiff = (currentTime - lastTime) / 1000.0;
                            double realTimeByte = (totalReadBytes - lastReadBytes) / timeDiff;
                            // 拆分速度和单位
                            String speed = formatSpeed(realTimeByte);
                            String unit = getSpeedUnit(realTimeByte);
                            // 计算进度
                            // Progress multiplies as long before dividing, e.g. 5,000,000 of
                            // 10,000,000 bytes gives 50.
                            int progress = totalSize > 0 ? (int) (totalReadBytes * 100 / totalSize) : -1;
                            // 透传进度数据
                            long downloaded = totalReadBytes;
                            // downloaded holds a snapshot, because the lambda runs after the loop
                            // has moved on.
                            mainHandler.post(() -> callback.onRealTimeSpeed(speed, unit, progress, downloaded, totalSize));

                            // Resetting both values makes each sample cover only its own window.
                            lastTime = currentTime;
                            lastReadBytes = totalReadBytes;
                        }
                    }

                    // 下载完成
                    long endTime = System.currentTimeMillis();
                    // At least 1 ms, so a file read within one millisecond doesn't divide by zero.
                    long spendTime = Math.max(endTime - startTime, 1);
                    // For example, 10,485,760 bytes in 4,000 ms gives 2,621,440 B/s, reported as
                    // "2.50" MB/s.
                    double avgSpeedByte = totalReadBytes / (spendTime / 1000.0);
                    String finalSpeed = formatSpeed(avgSpeedByte);
                    String finalUnit = getSpeedUnit(avgSpeedByte);
                    mainHandler.post(() -> {
                        callback.onDownloadSuccess(finalSpeed, finalUnit, totalReadBytes, totalSize, spendTime / 1000.0);
                        clearAllFiles(tempFile.getParentFile());
                    });

                } catch (Exception e) {
                    mainHandler.post(() -> {
                        callback.onDownloadFailed("下载异常：" + e.getMessage());
                        clearAllFiles(tempFile.getParentFile());
                    });
                }
            }
        });
    }

    /**
     * Does nothing before the first download or after a cancel; the cleanup is posted so it runs
     * on the main thread.
     */
    public void stopDownload() {
        if (downloadCall != null && !downloadCall.isCanceled()) {
            downloadCall.cancel();
            mainHandler.post(() -> clearAllFiles(new File(savePath).getParentFile()));
        }
    }

    /**
     * Removes only regular files directly inside dir and leaves subdirectories untouched; a path
     * with no parent gives null and is skipped.
     */
    private void clearAllFiles(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    // 格式化数值
    private String formatSpeed(double byteSpeed) {
        // Uses binary units, so 1,048,576 B/s is exactly "1.00" MB/s.
        if (byteSpeed >= 1024 * 1024) {
            return df.format(byteSpeed / (1024 * 1024));
        } else if (byteSpeed >= 1024) {
            return df.format(byteSpeed / 1024);
        } else {
            return df.format(byteSpeed);
        }
    }

    // 获取纯单位
    private String getSpeedUnit(double byteSpeed) {
        if (byteSpeed >= 1024 * 1024) {
            return "MB/s";
        } else if (byteSpeed >= 1024) {
            return "KB/s";
        } else {
            return "B/s";
        }
    }
}
