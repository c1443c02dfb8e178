/*
 * Tests SafeCoreListen and FileStore under Robolectric against a plain activity. initData must
 * store the app data in buffer.txt. Both callSafe and the static callWeb must reach the page of
 * the view given to setWebView as fromNative bridge messages. FileStore must round-trip text of
 * any length.
 */
package ph.solvefen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: SafeCoreListen (native -> page, buffer.txt) and FileStore. */
@RunWith(RobolectricTestRunner.class)
public class SafeCoreListenTest {
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final FileStore files = new FileStore();

    private static String lastScript(BridgeWebView v) {
        return shadowOf((android.webkit.WebView) v.getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void initDataBuffersAndCallsReachThePage() throws Exception {
        SafeCoreListen l = new SafeCoreListen() {
            @Override
            public void received(String s) {
            }
        };
        assertTrue(l.initData("{\"app\":1}", act));
        assertEquals("{\"app\":1}", files.readFile(act, "buffer.txt"));
        BridgeWebView v = new BridgeWebView(act);
        l.setWebView(v);

        // callSafe runs off the main thread; the bridge posts such work to the main looper, so the
        // script only appears after join and idling.
        Thread t = new Thread(() -> l.callSafe("safe-17"));
        t.start();
        t.join(5000);
        ShadowLooper.idleMainLooper();
        assertTrue(lastScript(v).contains("fromNative"));
        assertTrue(lastScript(v).contains("safe-17"));
        // callWeb is static yet reaches v, which only works because setWebView stored the view
        // where a static call can find it.
        SafeCoreListen.callWeb("web-42");
        assertTrue(lastScript(v).contains("fromNative"));
        assertTrue(lastScript(v).contains("web-42"));
    }

    @Test
    public void fileStoreReadsWhatWasWritten() {
        // A file that does not exist reads as an empty string.
        assertEquals("", files.readFile(act, "none.txt"));
        files.writeFile(act, "f.txt", "longer content");
        // A shorter rewrite must replace the old content entirely, leaving no tail of "longer
        // content".
        files.writeFile(act, "f.txt", "short");
        assertEquals("short", files.readFile(act, "f.txt"));
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 700; i++) big.append(i % 10);
        // s has 2102 characters, with two multi-byte characters in the middle, so a chunked read
        // must keep them whole.
        String s = big.toString() + big + "中文" + big;
        files.writeFile(act, "big.txt", s);
        assertEquals(s, files.readFile(act, "big.txt"));
    }
}
