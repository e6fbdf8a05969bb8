/*
 * Robolectric tests that drive MainActivity through RunApp.speedTest against a local
 * MockWebServer, checking the order of status texts the screen shows and that the download folder
 * is empty afterwards. Each test queues one response, runs one or more speed tests and matches the
 * first, second or last shown text. The server is started before the activity is built and shut
 * down after each test.
 */
package com.ralroza.networktest;

import static com.ralroza.networktest.RunApp.filesLeft;
import static com.ralroza.networktest.RunApp.speedTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** A body of the given size, sent 16 KB every 100 ms. */
    private MockResponse slowBody(int size) {
        // At 16 KB per 100 ms, a body of n KB takes about n/160 seconds to arrive, so the
        // live-speed callbacks have time to show before the run ends.
        return new MockResponse().setBody(new Buffer().write(new byte[size]))
                .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS);
    }

    private static String last(List<String> shown) {
        return shown.get(shown.size() - 1);
    }

    @Test
    public void speedTestShowsSizeLiveSpeedThenAverage() throws Exception {
        // 160 KB takes about one second, so 160 × 1024 = 163840 bytes is the size the first text
        // must report.
        server.enqueue(slowBody(160 * 1024));
        List<String> shown = speedTest(activity, server.url("/test.bin").toString(), -1);
        assertEquals("文件大小：163840 字节", shown.get(0));
        assertTrue(shown.toString(), shown.get(1).matches("实时速度：\\S+ (B|KB|MB)/s，进度：\\d+%，已下载：\\d+ 字节"));
        assertTrue(last(shown), last(shown).matches("平均速度：\\S+ KB/s，共 163840 字节，耗时 \\d\\.\\d\\d 秒"));
        assertEquals(0, filesLeft(activity));
    }

    @Test
    public void failuresAreShown() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("测试失败：请求失败：404", last(speedTest(activity, server.url("/missing").toString(), -1)));

        // The URL is read before shutdown so the second run targets a port where nothing is
        // listening anymore.
        String closed = server.url("/").toString();
        server.shutdown();
        assertTrue(last(speedTest(activity, closed, -1)).startsWith("测试失败：Failed to connect"));

        // An empty URL fails in OkHttp before any request, and startTest shows that exception's
        // message as the failure text.
        assertTrue(last(speedTest(activity, "", -1)).startsWith("测试失败：Expected URL scheme"));
    }

    @Test
    public void stopEndsRunningDownload() throws Exception {
        server.enqueue(slowBody(1024 * 1024));
        // 1 MB at 160 KB/s needs about 6.4 s, so pressing Stop at 700 ms always cuts the body
        // midway.
        List<String> shown = speedTest(activity, server.url("/big.bin").toString(), 700);
        assertTrue(last(shown), last(shown).startsWith("测试失败：下载异常："));
        assertEquals(0, filesLeft(activity));
    }

    @Test
    public void unknownSizeShowsUnknownProgress() throws Exception {
        // A chunked body sends no Content-Length, so the size and the progress are both shown as
        // unknown.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[160 * 1024]), 8192)
                .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS));
        List<String> shown = speedTest(activity, server.url("/chunked").toString(), -1);
        assertEquals("文件大小：未知 字节", shown.get(0));
        assertTrue(shown.get(1), shown.get(1).contains("进度：未知"));
        assertTrue(last(shown), last(shown).startsWith("平均速度："));
    }

    @Test
    public void connectionCutMidBodyIsAFailure() throws Exception {
        server.enqueue(slowBody(64 * 1024).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        List<String> shown = speedTest(activity, server.url("/cut").toString(), -1);
        assertTrue(last(shown), last(shown).startsWith("测试失败：下载异常："));
        assertEquals(0, filesLeft(activity));
    }
}
