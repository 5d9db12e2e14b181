/*
 * Offers three calls to the web layer for updating the installed app from its own server. check
 * fetches a small JSON manifest over HTTPS, validates it, and keeps it in release only when it
 * describes a newer version. download streams the APK to a part file in the cache, sending
 * progress events, then verifies it against that manifest and renames it into place. install
 * verifies the cached APK again, then opens either the unknown-sources settings page or the system
 * package installer. All network and file work runs on one single-thread executor, so these tasks
 * run one at a time in submission order.
 */
package pl.alnovo.zamykaczemordy;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "ReaderUpdates")
public class ReaderUpdatesPlugin extends Plugin {
    /**
     * The host can be overridden with the readerUpdates.host system property. ROOT is the manifest
     * URL, and the APK is fetched from ROOT + "/android.apk".
     */
    private static final String HOST = System.getProperty("readerUpdates.host", "203.0.113.10"), PORT = ":18444", PREFIX = "/api/v1/public";
    private static final String ROOT = "https://" + HOST + PORT + PREFIX + "/app-release";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stops a second download from being queued while one is pending or running. It is cleared in
     * download's outer finally.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Written on the executor thread and read on the plugin-call thread, hence volatile. Null
     * means no newer release is known, which makes download reject.
     */
    private volatile JSONObject release;

    /**
     * getResponseCode already sends the request. Any status other than 200 disconnects and throws,
     * including redirects, since following them is off. On success the caller owns the connection
     * and must disconnect it.
     */
    private HttpsURLConnection connect(String address) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP");
        }
        return connection;
    }

    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flags());
    }

    /**
     * The chosen flag asks for signing data, which signers needs for the signer comparison in
     * verify.
     */
    private int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    private long version(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private File apk() {
        return new File(getContext().getCacheDir(), "updates/reader-update.apk");
    }

    /**
     * Before Android O there is no per-app install permission, so this is always true there.
     */
    private boolean canInstall() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * On P and later, getApkContentsSigners gives the current signers. Otherwise it falls back to
     * the older signatures field.
     */
    private Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            return info.signingInfo.getApkContentsSigners();
        }
        return info.signatures;
    }

    private String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte current : bytes) {
            // The & 0xff mask stops sign extension, so byte -1 prints as "ff" rather than
            // "ffffffff".
            result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return result.toString();
    }

    /**
     * Checks run in order: exact size, SHA-256 against the manifest (ignoring case), same package
     * name, a version newer than installed and equal to the manifest's, and matching signers. Any
     * failure throws IOException, and callers keep only the fact that it failed.
     */
    private void verify(File file, JSONObject metadata) throws Exception {
        if (file.length() != metadata.getLong("size")) throw new IOException("size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equalsIgnoreCase(metadata.getString("sha256"))) throw new IOException("hash");
        PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags());
        PackageInfo current = installed();
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        if (archive == null || !current.packageName.equals(archive.packageName) || version(archive) <= version(current) || version(archive) != metadata.getLong("versionCode")) {
            throw new IOException("package");
        }
        Signature[] currentSigners = signers(current);
        Signature[] archiveSigners = signers(archive);
        // With equal counts, the loop below requires each installed signer to appear among the
        // archive's signers.
        if (currentSigners == null || currentSigners.length == 0 || archiveSigners == null || currentSigners.length != archiveSigners.length) {
            throw new IOException("signer");
        }
        for (Signature signer : currentSigners) {
            if (!Arrays.asList(archiveSigners).contains(signer)) throw new IOException("signer");
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        // The call is resolved or rejected from the worker thread, not the caller's thread.
        executor.execute(() -> {
            try {
                HttpsURLConnection connection = connect(ROOT);
                JSONObject metadata;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        // The size is checked after each write, so 16385 bytes or more aborts the
                        // read.
                        if (output.size() > 16384) throw new IOException("manifest");
                    }
                    metadata = new JSONObject(output.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
                // getString and getLong throw on missing keys, so an absent field is rejected
                // through the catch just like a bad value. The size limit is 104857600 bytes.
                if (!metadata.getString("packageId").equals(getContext().getPackageName())
                    || metadata.getLong("size") <= 0 || metadata.getLong("size") > 100L * 1024 * 1024
                    || !metadata.getString("sha256").matches("[a-fA-F0-9]{64}")
                    || metadata.getInt("versionCode") <= 0) {
                    throw new IOException("manifest");
                }
                // Both conditions are required: the device SDK must meet minSdk, and the version
                // must be strictly newer than installed.
                boolean available = metadata.getInt("minSdk") <= Build.VERSION.SDK_INT
                    && metadata.getLong("versionCode") > version(installed());
                release = available ? metadata : null;
                // With no update, any stale cached APK is removed, and release becomes null so
                // download and install refuse.
                if (!available) apk().delete();
                JSObject result = new JSObject();
                result.put("available", available);
                result.put("canInstall", canInstall());
                call.resolve(result);
            } catch (Exception error) {
                // On any failure, the assignment to release is skipped, so it keeps its previous
                // value.
                call.reject("Nie można teraz sprawdzić aktualizacji. Spróbuj ponownie później.");
            }
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        // Takes a snapshot so a later check replacing release does not change what this download
        // verifies against.
        JSONObject metadata = release;
        // The null test runs first, so a missing manifest never sets the flag.
        if (metadata == null || !downloading.compareAndSet(false, true)) {
            call.reject("Sprawdź dostępność aktualizacji.");
            return;
        }
        executor.execute(() -> {
            try {
                File output = apk();
                File part = new File(output.getParentFile(), "reader-update.part");
                output.getParentFile().mkdirs();
                // A cached APK that still verifies is reused without downloading. One that fails
                // is deleted and fetched again.
                if (output.isFile()) {
                    try { verify(output, metadata); call.resolve(); return; }
                    catch (Exception ignored) { output.delete(); }
                }
                try {
                    HttpsURLConnection connection = connect(ROOT + "/android.apk");
                    try (InputStream input = connection.getInputStream(); OutputStream partOutput = new FileOutputStream(part)) {
                        byte[] buffer = new byte[65536];
                        // check ensures expected is positive, so the division below cannot divide
                        // by zero.
                        long expected = metadata.getLong("size"), bytes = 0;
                        int reported = -1, read;
                        while ((read = input.read(buffer)) > 0) {
                            bytes += read;
                            // Too many bytes abort at once. Too few are caught by the size check
                            // in verify.
                            if (bytes > expected) throw new IOException("size");
                            partOutput.write(buffer, 0, read);
                            // For example, expected 200000 and bytes 65536 give 32. Events fire
                            // only when the value changes, so there are at most 101.
                            int percentage = (int) ((bytes * 100) / expected);
                            if (percentage != reported) {
                                reported = percentage;
                                JSObject event = new JSObject(); event.put("percent", percentage);
                                notifyListeners("progress", event);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    verify(part, metadata);
                    // The old file is removed first so renameTo has a free target.
                    output.delete();
                    if (!part.renameTo(output)) throw new IOException("move");
                    call.resolve();
                } catch (Exception error) {
                    // Both files are removed so no half-written or unverified APK remains for the
                    // cache-reuse path.
                    part.delete(); output.delete(); call.reject("Nie udało się pobrać lub potwierdzić poprawności aktualizacji. Spróbuj ponownie.");
                }
            } finally {
                // Also runs after the early return on a cache hit, so the flag is always released.
                downloading.set(false);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        JSONObject metadata = release;
        executor.execute(() -> {
            try {
                if (metadata == null) throw new IOException("manifest");
                // Verifies again, because the cached file or the installed version may have
                // changed since download.
                verify(apk(), metadata);
                // The activity is started on the UI thread.
                getActivity().runOnUiThread(() -> {
                    try {
                        JSObject response = new JSObject();
                        if (!canInstall()) {
                            // Opens this package's settings page for installing unknown apps and
                            // reports permissionRequired so the caller can retry install
                            // afterwards.
                            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
                            response.put("permissionRequired", true);
                        } else {
                            // A content URI from FileProvider with a read grant lets the installer
                            // read the cache file. The authority is the package name plus
                            // ".updates".
                            Uri source = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".updates", apk());
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(source, "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(intent);
                            response.put("permissionRequired", false);
                        }
                        call.resolve(response);
                    } catch (Exception error) { call.reject("Nie można otworzyć systemowej aktualizacji."); }
                });
            } catch (Exception error) { call.reject("Pobierz ponownie aktualizację przed instalacją."); }
        });
    }
}
