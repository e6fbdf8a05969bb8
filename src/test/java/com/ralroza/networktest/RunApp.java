package com.ralroza.networktest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric, types -Durl, clicks Start (and Stop -DstopAfter ms later) and
 * prints each text the screen shows until the run ends, then how many files the download folder
 * still holds:
 * mvn test -Dtest=RunApp -Durl=http://127.0.0.1:8000/test.bin
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = System.getProperty("url", "");
        long stopAfter = Long.parseLong(System.getProperty("stopAfter", "-1"));
        System.out.println("下载地址：" + url);
        for (String text : speedTest(activity, url, stopAfter)) {
            System.out.println(text);
        }
        System.out.println("下载目录剩余文件：" + filesLeft(activity));
    }

    /** How many files the app's download folder holds. */
    static int filesLeft(MainActivity activity) {
        String[] left = new File(activity.getCacheDir(), "speedtest").list();
        return left == null ? 0 : left.length;
    }

    /** Runs one test on the screen and returns the texts it showed, in order; stopAfter < 0: no stop. */
    static List<String> speedTest(MainActivity activity, String url, long stopAfter) throws InterruptedException {
        TextView status = activity.findViewById(R.id.status_text);
        ((TextView) activity.findViewById(R.id.url_edit)).setText(url);
        status.setText(""); // the last run's result stays on screen until the next callback
        activity.findViewById(R.id.start_button).performClick();
        List<String> shown = new ArrayList<>();
        long start = System.currentTimeMillis();
        // OkHttp calls back from its own threads through the main looper, so idle it until the end.
        while (System.currentTimeMillis() - start < 300_000) {
            if (stopAfter >= 0 && System.currentTimeMillis() - start >= stopAfter) {
                activity.findViewById(R.id.stop_button).performClick();
                stopAfter = -1;
            }
            shadowOf(Looper.getMainLooper()).idle();
            String text = status.getText().toString();
            if (!text.isEmpty() && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1)))) {
                shown.add(text);
            }
            if (text.startsWith("平均速度") || text.startsWith("测试失败")) {
                break;
            }
            Thread.sleep(10);
        }
        return shown;
    }
}
