/*
 * Checks BLActivityManage.loadPage and backActivity on caller-built web views, and
 * loadPage.loadUrlOfCert with VersionChecker against a version server that reports "2". Before
 * each test, AppConstants.defaultText is pointed at that server. Web views are inspected through
 * WebActivityTest.web and fed page messages with fromPage. Stored state lives in files read back
 * through FileStore: buffer.txt for the app data and licenceVer.txt for the saved licence version.
 */
package ph.a;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static ph.a.WebActivityTest.fromPage;
import static ph.a.WebActivityTest.web;

import android.app.Activity;
import android.content.Context;

import com.tencent.smtt.sdk.WebChromeClient;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppConstants;
import ph.solvefen.FileStore;
import ph.solvefen.SafeCoreListen;
import ph.solvefen.VersionChecker;
import server.VersionServer;

/** Jobs 4-5: BLActivityManage on a caller's web view; loadPage.loadUrlOfCert and its version check. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {
    private static VersionServer versions;
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final FileStore files = new FileStore();
    private final List<String> received = new ArrayList<>();
    private final SafeCoreListen listen = new SafeCoreListen() {
        @Override
        public void received(String s) {
            received.add(s);
        }
    };

    /**
     * Records postUrl's URL and body instead of loading them, so the test can wait for the post
     * and inspect it.
     */
    static class PostingView extends BridgeWebView {
        String url;
        byte[] data;

        PostingView(Context c) {
            super(c);
        }

        @Override
        public void postUrl(String u, byte[] d) {
            url = u;
            data = d;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        versions = VersionServer.start("2");
    }

    @AfterClass
    public static void stopServer() {
        versions.stop();
    }

    @Before
    public void pointAtServer() {
        AppConstants.defaultText = versions.url();
    }

    @Test
    public void loadPageLoadsUrlAndJoinsCallersListener() {
        BridgeWebView v = new BridgeWebView(act);
        new BLActivityManage().loadPage(act, v, listen, "http://h.test/app/#/p", "AD");
        // loadPage inserts one dates value before the fragment and again after appData in the
        // fragment's query, and both must be equal. QUQ%3D is the URL-encoded Base64 of "AD".
        Matcher m = Pattern.compile("http://h\\.test/app\\?dates=(\\d+)/#/p\\?appData=QUQ%3D&dates=(\\d+)")
                .matcher(web(v).getLastLoadedUrl());
        assertTrue(web(v).getLastLoadedUrl(), m.matches());
        assertEquals(m.group(1), m.group(2));
        // With no query, dates opens one with '?'; after ?v=1 it is joined with '&'. The existing
        // fragment query a=1 gets appData and dates appended with '&'.
        for (String q : new String[] {"", "?v=1"}) {
            BridgeWebView w = new BridgeWebView(act);
            new BLActivityManage().loadPage(act, w, listen, "http://h.test/app" + q + "#/p?a=1", "AD");
            String loaded = web(w).getLastLoadedUrl();
            assertTrue(loaded, loaded.matches("http://h\\.test/app" + (q.isEmpty() ? "\\?" : "\\?v=1&")
                    + "dates=\\d+#/p\\?a=1&appData=QUQ%3D&dates=\\d+"));
        }
        assertEquals("AD", files.readFile(act, "buffer.txt"));
        // A page message reaches the caller's SafeCoreListen unchanged.
        fromPage(v, "{\"businesstype\":\"5\"}");
        assertEquals("[{\"businesstype\":\"5\"}]", received.toString());
    }

    @Test
    public void backActivityFollowsRank() {
        BridgeWebView v = new BridgeWebView(act);
        BLActivityManage bl = new BLActivityManage();
        bl.loadPage(act, v, listen, "http://h.test/", "AD");
        web(v).setCanGoBack(true);
        // Rank "2" steps back in the web view while it can go back, and finishes the activity once
        // it cannot.
        bl.backActivity("2");
        assertEquals(1, web(v).getGoBackInvocations());
        assertFalse(act.isFinishing());
        web(v).setCanGoBack(false);
        bl.backActivity("2");
        assertTrue(act.isFinishing());
        // A null or "1" rank finishes the activity at once without going back, even when going
        // back is possible.
        for (String rank : new String[] {null, "1"}) {
            Activity other = Robolectric.buildActivity(Activity.class).setup().get();
            BridgeWebView w = new BridgeWebView(other);
            BLActivityManage b = new BLActivityManage();
            b.loadPage(other, w, listen, "http://h.test/", "AD");
            web(w).setCanGoBack(true);
            b.backActivity(rank);
            assertTrue(other.isFinishing());
            assertEquals(0, web(w).getGoBackInvocations());
        }
    }

    @Test
    public void loadUrlOfCertPostsAfterVersionCheck() throws Exception {
        for (String type : new String[] {"0", "1"}) {
            PostingView v = new PostingView(act);
            loadPage p = new loadPage();
            assertTrue(p.init(act, new WebChromeClient(), type, listen, v));
            p.loadUrlOfCert("https://h.test/cert", "a=1");
            // The post comes only after the asynchronous version check, so this polls up to 100
            // times, 50 ms apart (about 5 s), idling the main looper so that posted work runs.
            for (int i = 0; i < 100 && v.url == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("https://h.test/cert", v.url);
            assertEquals("a=1", new String(v.data));
            // Type "1" stores the server's version "2"; type "0" leaves licenceVer.txt empty.
            assertEquals(type.equals("1") ? "2" : "", files.readFile(act, "licenceVer.txt"));
        }
    }

    /**
     * Starts VersionChecker.start2 and waits up to 5 s for the code passed to its callback.
     */
    private String check(String type) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] code = new String[1];
        new VersionChecker().start2(act, type, c -> {
            code[0] = c;
            done.countDown();
        });
        assertTrue(done.await(5, SECONDS));
        return code[0];
    }

    @Test
    public void versionComparison() throws Exception {
        // Type "0" gives "0" without storing a version.
        assertEquals("0", check("0"));
        assertEquals("", files.readFile(act, "licenceVer.txt"));
        // Type "1" with nothing stored gives "0" and saves "2"; a second run with "2" stored gives
        // "1".
        assertEquals("0", check("1"));
        assertEquals("2", files.readFile(act, "licenceVer.txt"));
        assertEquals("1", check("1"));
        files.writeFile(act, "licenceVer.txt", "1");
        // Stored "1" is below "2", so the code is "0" and the file is updated.
        assertEquals("0", check("1"));
        assertEquals("2", files.readFile(act, "licenceVer.txt"));
        files.writeFile(act, "licenceVer.txt", "10");
        // Stored "10" gives "1" and is kept, so versions compare as numbers, not as text, where
        // "10" would sort before "2".
        assertEquals("1", check("1"));
        assertEquals("10", files.readFile(act, "licenceVer.txt"));
        files.writeFile(act, "licenceVer.txt", "v1");
        // A non-numeric "v1" gives "0", and the file is left as it was.
        assertEquals("0", check("1"));
        assertEquals("v1", files.readFile(act, "licenceVer.txt"));
    }
}
