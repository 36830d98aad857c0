/*
 * Robolectric tests drive MainActivity's Capacitor bridge the way a page would. They post JSON
 * calls for the "PrivateFileSave" plugin through the "androidBridge" JavaScript interface, then
 * poll the main looper until the bridge answers by evaluating a script that names the call's id. A
 * save of a file under the cache's pls-private-downloads folder should start a create-document
 * picker. The tests feed the picker's result back to the activity and read the bytes written to a
 * registered content stream.
 */
package com.eltelio.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** The host's part: Robolectric has no WebView provider for a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller with null settings that ignores its client, which
            // is enough for the activity to start.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activity;
    private ShadowWebView webView;
    /**
     * Numbers callback ids within one test, so the first call is "call1".
     */
    private int calls;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        // The WebView package is set before setup(), so anything reading it during onCreate sees
        // this package.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records loaded URLs, evaluated scripts and registered JavaScript interfaces.
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Posts a call as the page does. */
    private String call(String method, JSONObject options) throws Exception {
        String id = "call" + ++calls;
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", id).put("pluginId", "PrivateFileSave").put("methodName", method).put("options", options).toString());
        return id;
    }

    private String save(String name, String content) throws Exception {
        // A name with slashes lands in subfolders, so "a/b.txt" needs the parent folder created,
        // while "../outside.txt" resolves outside the downloads folder.
        File file = new File(activity.getCacheDir(), "pls-private-downloads/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return call("save", new JSONObject().put("path", Uri.fromFile(file)).put("mime", "text/plain").put("filename", name));
    }

    private <T> T await(Supplier<T> found) throws Exception {
        // Polls up to 500 times, idling the main looper and then sleeping 10 ms, which gives about
        // five seconds before failing; a null from the supplier means not ready yet.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The window.Capacitor.fromNative(...) script that answers the call. */
    private String answer(String id) throws Exception {
        return await(() -> {
            // String.valueOf turns a missing script into "null", so contains never sees null. Only
            // the latest script is checked, and the id is matched with its quotes, so "call1" does
            // not match "call10".
            String script = String.valueOf(webView.getLastEvaluatedJavascript());
            return script.contains("\"" + id + "\"") ? script : null;
        });
    }

    private Intent picker() throws Exception {
        // Taking the next started activity consumes it, so each picker is returned once.
        return await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    /** The picker's answer: a place, whose bytes it returns. */
    private ByteArrayOutputStream pick(Intent picker) {
        Uri place = Uri.parse("content://documents/picked");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the plugin writes to the picked place ends up in the returned stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(place, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(place));
        return written;
    }

    @Test
    public void startsTheBridgeWithThePlugin() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("PrivateFileSave"));
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        assertEquals(R.style.AppTheme_NoActionBarLaunch, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
    }

    @Test
    public void savesTheFileWhereThePickerPoints() throws Exception {
        String id = save("a/b.txt", "hello");
        Intent picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", picker.getType());
        // The slash in "a/b.txt" becomes an underscore in the suggested title.
        assertEquals("a_b.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream written = pick(picker);
        assertTrue(answer(id).contains("\"data\":{\"saved\":true}"));
        assertEquals("hello", written.toString());
    }

    @Test
    public void refusesOrClosesWithoutSaving() throws Exception {
        String closed = save("report.txt", "hello");
        Intent picker = picker();
        // A second save while a picker is open is refused at once.
        assertTrue(answer(save("other.txt", "hello")).contains("Finish the current file picker first."));
        // Cancelling the picker answers the first call with saved false instead of an error.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(answer(closed).contains("\"data\":{\"saved\":false}"));
        // A name escaping the folder and an empty file both fail before any picker starts, which
        // the last assertion confirms.
        assertTrue(answer(save("../outside.txt", "hello")).contains("Unable to open the Android file picker."));
        assertTrue(answer(save("empty.txt", "")).contains("Unable to open the Android file picker."));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelAllAbandonsTheOpenPicker() throws Exception {
        String id = save("report.txt", "hello");
        Intent picker = picker();
        // After cancelAll, a late picker result writes nothing and answers the abandoned call with
        // the account error. A new save can still open a picker.
        assertTrue(answer(call("cancelAll", new JSONObject())).contains("\"success\":true"));
        ByteArrayOutputStream written = pick(picker);
        assertTrue(answer(id).contains("The account changed. Download again after signing in."));
        assertEquals(0, written.size());
        save("report.txt", "hello");
        assertNotNull(picker());
    }
}
