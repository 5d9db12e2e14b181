package pl.alnovo.zamykaczemordy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's and the web page's part: sets up the device, launches MainActivity and sends
 * ReaderUpdates what the page's JavaScript sends through "androidBridge", keeping each message
 * that comes back through evaluateJavascript.
 */
class ReaderPage {
    static final File RELEASE_APK = new File("target/release/android.apk");
    final Application app = RuntimeEnvironment.getApplication();
    final File updates = new File(app.getCacheDir(), "updates");
    final List<JSONObject> messages = new ArrayList<>();
    final MainActivity activity;
    private final WebView webView;
    private String last;
    private int callbacks;

    ReaderPage() throws Exception {
        ShadowPackageManager device = shadowOf(app.getPackageManager());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Robolectric keeps this across tests; a new device doesn't allow installs from the app.
        device.setCanRequestPackageInstalls(false);
        Signature[] signers = {releaseSigner()};
        device.getInternalMutablePackageInfo(app.getPackageName()).signatures = signers;
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(RELEASE_APK.getPath(), 0);
        archive.signatures = signers;
        report(archive);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** The certificate that signed the release, from its v1 signature. */
    static Signature releaseSigner() throws Exception {
        try (JarFile jar = new JarFile(RELEASE_APK, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            return new Signature(entry.getCertificates()[0].getEncoded());
        }
    }

    /** Sets what the device reports for the APK that the plugin keeps: Robolectric can't read its signers. */
    void report(PackageInfo archive) {
        for (String name : new String[] {"reader-update.part", "reader-update.apk"}) {
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, name).getAbsolutePath(), archive);
        }
    }

    /** Sends a call as the page does and returns its callback id. */
    String send(String method, String options) {
        String id = String.valueOf(++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ReaderUpdates\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Sends a call and runs the main looper until its reply comes back. */
    JSONObject call(String method) throws Exception {
        String id = send(method, "{}");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != last) {
                last = script;
                JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                messages.add(message);
                if (message.getString("callbackId").equals(id)) return message;
            }
        }
        throw new AssertionError("No reply to " + method);
    }
}
