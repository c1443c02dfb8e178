/*
 * Drives webActivity under Robolectric. Each test builds the activity from intent extras: appData,
 * url, acceptActivity and optionally title. It then plays the page by feeding bridge messages to
 * the view's handleMessageFromPage under the handler name fromWeb. It reads the native side's
 * replies from the shadow web view's last loaded URL and last evaluated script. Every page message
 * is JSON text whose businesstype field picks the activity's reaction, such as a title and rank,
 * forwarding to the accept activity, or an image pick. After each message the main looper is
 * idled, so work the bridge posts to the main thread has run before any assertion.
 */
package ph.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ph.businessmodule.R;

import melvinix.com.github.lzyzsd.jsbridge.BridgeWebView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job 3: the licence web screen webActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Class name the activity is expected to start with the page's answer; the
     * PandoraEntryActivity stub carries this name.
     */
    private static final String ACCEPT = "io.dcloud.PandoraEntryActivity";

    private static webActivity open(String appData, String url, String accept) {
        Intent i = new Intent().putExtra("appData", appData).putExtra("url", url).putExtra("acceptActivity", accept);
        // setup() runs create, start and resume, so the extras are read, toasts shown and the page
        // loaded before the activity is returned.
        return Robolectric.buildActivity(webActivity.class, i).setup().get();
    }

    private static webActivity open() {
        // All three extras are non-empty, so this builds an activity that loads its page without a
        // warning toast.
        return open("{\"k\":1}", "https://h.test/i.html", ACCEPT);
    }

    static BridgeWebView view(Activity a) {
        return a.findViewById(R.id.webView);
    }

    static ShadowWebView web(BridgeWebView v) {
        // The X5 view's getView is cast to the system WebView so Robolectric's ShadowWebView
        // records loads, evaluated scripts and goBack calls.
        return shadowOf((android.webkit.WebView) v.getView());
    }

    static void fromPage(BridgeWebView v, String data) {
        // JSONObject.quote makes data a JSON string, so the handler gets the payload as text; for
        // example {"businesstype":"101"} arrives as that same text, not as a nested object. No
        // callbackId is sent, so any reply from the handler goes nowhere.
        v.handleMessageFromPage("{\"handlerName\":\"fromWeb\",\"data\":" + JSONObject.quote(data) + "}");
        ShadowLooper.idleMainLooper();
    }

    /** The last bridge message the page was sent. */
    static JSONObject toPage(BridgeWebView v) throws Exception {
        // The bridge wraps each native message as
        // WebViewJavascriptBridge._handleMessageFromNative("..."). The first '(' and the last ')'
        // bound the quoted JSON string, even when the message itself holds parentheses.
        String js = web(v).getLastEvaluatedJavascript();
        // nextValue unquotes the JSON string literal back into message text, which is then parsed
        // as the message object.
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).nextValue());
    }

    private static String title(Activity a) {
        return String.valueOf(((TextView) a.findViewById(R.id.textView_title)).getText());
    }

    @Test
    public void opensFromExtrasLoadsUrlWithAppDataAndTakesTitleFromPage() throws Exception {
        String appData = "{\"QRcode\":\"码\"}";
        Intent i = new Intent().putExtra("appData", appData).putExtra("url", "https://h.test/H5/index.html#/r?a=1&b=2")
                .putExtra("acceptActivity", ACCEPT).putExtra("title", "标题");
        webActivity a = Robolectric.buildActivity(webActivity.class, i).setup().get();
        assertEquals("标题", title(a));
        String loaded = web(view(a)).getLastLoadedUrl();
        // Expected appData parameter: Base64 of the app data without line breaks, then
        // URL-encoded, so that '+', '/' and '=' become percent escapes.
        String enc = URLEncoder.encode(Base64.encodeToString(appData.getBytes(), Base64.NO_WRAP), "UTF-8");
        // The loaded URL must gain ?dates=N before the '#', and the fragment must gain
        // &appData=...&dates=N after its own query a=1&b=2.
        Matcher m = Pattern.compile("https://h\\.test/H5/index\\.html\\?dates=(\\d+)#/r\\?a=1&b=2&appData=(.*)&dates=(\\d+)").matcher(loaded);
        assertTrue(loaded, m.matches());
        assertEquals(enc, m.group(2));
        // Both dates parameters must carry the same number.
        assertEquals(m.group(1), m.group(3));

        // A 201 message with a title replaces the title taken from the extras, and it starts no
        // activity.
        fromPage(view(a), "{\"businesstype\":\"201\",\"rank\":\"2\",\"title\":\"证照\"}");
        assertEquals("证照", title(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void missingExtrasAreToldAndNothingLoads() {
        // An empty appData counts as missing; in this case nothing is loaded.
        webActivity a = open("", "https://h.test/", ACCEPT);
        assertEquals("APP数据为空", ShadowToast.getTextOfLatestToast());
        assertNull(web(view(a)).getLastLoadedUrl());
        // Each missing extra gives its own toast: a null url here, and an empty acceptActivity
        // below.
        open("{}", null, ACCEPT);
        assertEquals("URL为空", ShadowToast.getTextOfLatestToast());
        open("{}", "https://h.test/", "");
        assertEquals("回调页面为空", ShadowToast.getTextOfLatestToast());
        // With no extras at all the appData toast is shown, so appData is checked before url and
        // acceptActivity.
        Robolectric.buildActivity(webActivity.class, new Intent()).setup();
        assertEquals("APP数据为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFollowsRank() {
        webActivity a = open();
        // Keys other than back leave the activity running.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(a.isFinishing());
        // With no rank from the page yet, back finishes the activity at once.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());

        a = open();
        fromPage(view(a), "{\"businesstype\":\"201\",\"rank\":\"1\",\"title\":\"t\"}");
        // With rank 1 the left title button finishes the activity.
        a.findViewById(R.id.btn_left).performClick();
        assertTrue(a.isFinishing());

        a = open();
        fromPage(view(a), "{\"businesstype\":\"201\",\"rank\":\"2\",\"title\":\"t\"}");
        // The shadow's canGoBack decides whether the view reports history.
        web(view(a)).setCanGoBack(true);
        a.findViewById(R.id.btn_left).performClick();
        // With rank 2 and history present, the left button steps back one page instead of
        // finishing.
        assertEquals(1, web(view(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        web(view(a)).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With rank 2 but no history left, back finishes the activity without another goBack call.
        assertEquals(1, web(view(a)).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageAnswersGoToAcceptActivityExceptInternalTypes() {
        webActivity a = open();
        // These types are handled inside the activity and are never forwarded.
        for (String t : new String[] {"1121", "1124", "101"}) {
            fromPage(view(a), "{\"businesstype\":\"" + t + "\"}");
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        // Truncated JSON gives the 参数错误 toast rather than an exception.
        fromPage(view(a), "{\"businesstype\"");
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        String answer = "{\"businesstype\":\"102\",\"x\":\"y\"}";
        fromPage(view(a), answer);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ACCEPT, i.getComponent().getClassName());
        // The page's message text is forwarded unchanged as the acceptData extra.
        assertEquals(answer, i.getStringExtra("acceptData"));
    }

    @Test
    public void pickedImageIsSentToPageAsBase64() throws Exception {
        webActivity a = open();
        // Type 203 asks the activity to open the system image picker.
        fromPage(view(a), "{\"businesstype\":\"203\"}");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WebBridge.imageRequestCode, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        byte[] img = {(byte) 0x89, 'P', 'N', 'G', (byte) 0xff, 0, 1};
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The picked content URI serves these raw bytes, so the test can compare them byte for
        // byte with what reaches the page.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(img));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling lets the image read and the bridge dispatch that were posted to the main thread
        // finish.
        ShadowLooper.idleMainLooper();
        JSONObject msg = toPage(view(a));
        assertEquals("fromNative", msg.getString("handlerName"));
        JSONObject data = new JSONObject(msg.getString("data"));
        assertEquals("203", data.getString("businesstype"));
        assertEquals("0", data.getString("errorCode"));
        // The page's imgBase64 must decode to exactly the bytes the content resolver served.
        assertArrayEquals(img, Base64.decode(data.getString("imgBase64"), Base64.DEFAULT));

        // A cancelled pick must still answer the page, with errorCode -1 and no image.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("-1", new JSONObject(toPage(view(a)).getString("data")).getString("errorCode"));
    }
}
