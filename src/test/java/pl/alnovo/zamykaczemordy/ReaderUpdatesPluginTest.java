/*
 * Drives the ReaderUpdates plugin's check, download and install calls from start to finish,
 * sending each one through ReaderPage as the page's JavaScript would. Before each test, the built
 * release APK and its manifest are copied to a temporary folder and served over HTTPS by
 * ReleaseServer. Each test steers the plugin into one success or rejection path in one of two
 * ways: serve() rewrites the served manifest, and page.report() changes what the package manager
 * reports for the downloaded archive. The assertions check the reply's data or error message and
 * the files left in the updates cache.
 */
package pl.alnovo.zamykaczemordy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderUpdatesPluginTest {
    /**
     * Every failed check returns this message, whatever the cause: a manifest that breaks a rule,
     * or a server that can't be reached.
     */
    private static final String CHECK_FAILED = "Nie można teraz sprawdzić aktualizacji. Spróbuj ponownie później.";
    /**
     * Install returns this message until a download has been kept, both before check and after
     * check.
     */
    private static final String INSTALL_FAILED = "Pobierz ponownie aktualizację przed instalacją.";
    private Path served;
    private HttpsServer server;
    private ReaderPage page;
    /**
     * These are the two paths in page.updates whose archive info ReaderPage.report sets; tests
     * assert which of them exist after each call.
     */
    private File apk, part;

    @Before
    public void start() throws Exception {
        // The APK is served from a temporary copy, so a test can delete it without touching
        // target/release.
        served = Files.createTempDirectory("release");
        Files.copy(ReaderPage.RELEASE_APK.toPath(), served.resolve("android.apk"));
        // The manifest is written before the server starts, so the first request finds it.
        serve(manifest());
        server = ReleaseServer.start(served);
        page = new ReaderPage();
        apk = new File(page.updates, "reader-update.apk");
        part = new File(page.updates, "reader-update.part");
    }

    @After
    public void stop() {
        // ReleaseServer binds the fixed port 18444, so the server must be stopped here for the
        // next test's start to bind it again.
        server.stop(0);
    }

    private static JSONObject manifest() throws Exception {
        // The manifest is read fresh on each call because JSONObject.put changes the object and
        // returns it, so one test case's change can't carry into the next.
        return new JSONObject(Files.readString(Paths.get("target/release/app-release.json")));
    }

    private void serve(JSONObject manifest) throws Exception {
        // The server reads the file on every request, so the next check sees the new manifest.
        Files.writeString(served.resolve("app-release.json"), manifest.toString());
    }

    private JSONObject data(String method) throws Exception {
        // A successful reply carries its result under "data"; a failed one carries "error" with a
        // "message".
        return page.call(method).getJSONObject("data");
    }

    private String error(String method) throws Exception {
        return page.call(method).getJSONObject("error").getString("message");
    }

    @Test
    public void checkFindsNewerReleaseAndWhetherItCanBeInstalled() throws Exception {
        assertTrue(data("check").getBoolean("available"));
        assertFalse(data("check").getBoolean("canInstall"));
        // ReaderPage sets installs to not allowed, so canInstall turns true only after this.
        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(data("check").getBoolean("canInstall"));
    }

    @Test
    public void checkOffersNoOlderOrUnsupportedReleaseAndRemovesCachedApk() throws Exception {
        // A versionCode of 1 and a minSdk of 36 each make the release one that check must not
        // offer.
        for (JSONObject manifest : new JSONObject[] {manifest().put("versionCode", 1), manifest().put("minSdk", 36)}) {
            page.updates.mkdirs();
            // A one-byte file stands in the APK's place so the test can see check delete it.
            Files.write(apk.toPath(), new byte[] {1});
            serve(manifest);
            assertFalse(data("check").getBoolean("available"));
            assertFalse(apk.exists());
        }
    }

    @Test
    public void checkRejectsManifestThatBreaksItsRulesOrUnreachableServer() throws Exception {
        // Each manifest breaks one rule: another package id, a sha256 that is only "abc", a size
        // one byte over 100 MiB (104857601), or notes of 16384 spaces.
        for (JSONObject manifest : new JSONObject[] {manifest().put("packageId", "pl.alnovo.other"), manifest().put("sha256", "abc"),
                manifest().put("size", 100L * 1024 * 1024 + 1), manifest().put("notes", " ".repeat(16384))}) {
            serve(manifest);
            assertEquals(CHECK_FAILED, error("check"));
        }
        server.stop(0);
        assertEquals(CHECK_FAILED, error("check"));
    }

    @Test
    public void downloadReportsProgressAndKeepsVerifiedApkOnlyAfterCheck() throws Exception {
        // Download is refused before any check.
        assertEquals("Sprawdź dostępność aktualizacji.", error("download"));
        // The listener is added before check, so every progress event lands in page.messages under
        // its callback id.
        String listener = page.send("addListener", "{\"eventName\":\"progress\"}");
        page.call("check");
        assertTrue(page.call("download").getBoolean("success"));
        int last = 0, events = 0;
        for (JSONObject message : page.messages) {
            if (message.getString("callbackId").equals(listener)) {
                int percent = message.getJSONObject("data").getInt("percent");
                // Percent must rise strictly: for example, 30 then 30 fails.
                assertTrue(percent > last);
                last = percent;
                events++;
            }
        }
        // There must be at least two progress events, the last at 100, and no part file left after
        // success.
        assertTrue(events > 1 && last == 100 && !part.exists());
        assertArrayEquals(Files.readAllBytes(ReaderPage.RELEASE_APK.toPath()), Files.readAllBytes(apk.toPath()));
        // A cached APK that still verifies is used again without the server.
        Files.delete(served.resolve("android.apk"));
        // The served APK is gone, so this success can only come from the cached file.
        assertTrue(page.call("download").getBoolean("success"));
    }

    @Test
    public void downloadRejectsApkThatFailsVerification() throws Exception {
        // Each entry breaks one check: a size one byte too large, a sha256 of 64 zeros, another
        // package name, versionCode 3, or a one-byte signer. Its type selects which field is
        // wrong, and the other fields keep their good values.
        Object[] failures = {manifest().put("size", ReaderPage.RELEASE_APK.length() + 1), manifest().put("sha256", "0".repeat(64)),
            "pl.alnovo.other", 3L, new Signature(new byte[] {1})};
        for (Object failure : failures) {
            serve(failure instanceof JSONObject ? (JSONObject) failure : manifest());
            PackageInfo archive = new PackageInfo();
            archive.packageName = failure instanceof String ? (String) failure : "pl.alnovo.zamykaczemordy";
            archive.setLongVersionCode(failure instanceof Long ? (Long) failure : 2);
            archive.signatures = new Signature[] {failure instanceof Signature ? (Signature) failure : ReaderPage.releaseSigner()};
            // The archive info is set for both the part path and the apk path.
            page.report(archive);
            page.call("check");
            assertEquals("Nie udało się pobrać lub potwierdzić poprawności aktualizacji. Spróbuj ponownie.", error("download"));
            assertFalse(apk.exists() || part.exists());
        }
    }

    @Test
    public void installOpensSettingsUntilInstallsAreAllowedThenTheInstaller() throws Exception {
        assertEquals(INSTALL_FAILED, error("install"));
        page.call("check");
        assertEquals(INSTALL_FAILED, error("install"));
        page.call("download");
        // Installs aren't allowed yet, so the reply asks for permission and the settings screen
        // opens.
        assertTrue(data("install").getBoolean("permissionRequired"));
        // getNextStartedActivity returns started intents in order and removes each one it returns,
        // so the later call sees only the installer.
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:pl.alnovo.zamykaczemordy", settings.getDataString());
        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertFalse(data("install").getBoolean("permissionRequired"));
        Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://pl.alnovo.zamykaczemordy.updates/updates/reader-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer needs the read grant to open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
