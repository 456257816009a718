/*
 * Checks an update channel outside any app store and installs a newer APK from it. fetchManifest
 * reads the JSON manifest named by a system property or by the default URL, requires the expected
 * fields, and resolves apkUrl against the manifest's own URL. A caller compares the result with
 * isNewer, checks canInstallPackages or opens installPermissionIntent first, then calls
 * downloadAndVerify and passes the returned file to installerIntent. Network, parse and
 * verification failures in the two network methods are reported as UpdateException, and both
 * connections get the same timeouts from open.
 */
package com.taltevel.agentformuse;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update di luar toko aplikasi: manifest JSON dari kanal update, unduhan APK yang diverifikasi
 * (SHA-256, nama paket, versionCode), lalu installer Android.
 *
 * Manifest: {"packageName":"...","versionCode":17,"versionName":"1.7.2","notes":"...",
 * "apkUrl":"https://.../virgo.apk","sha256":"<64 hex>"}; apkUrl may be relative to the manifest.
 */
final class UpdateManager {

    /**
     * The update channel that getAppInfo reports. The setting virgo.update.manifestUrl (a system
     * property) points it elsewhere.
     */
    static final String DEFAULT_MANIFEST_URL = "https://app-updates.example/update-manifest.json";
    /**
     * Used as both the connect and the read timeout of every connection that open makes, so a
     * server that stops answering fails the call after 30 seconds instead of blocking it.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * When fetchManifest builds one, versionCode is positive, versionName is non-empty, apkUrl is
     * absolute and sha256 is 64 lowercase hex digits.
     */
    static final class ManifestInfo {
        final int versionCode;
        final String versionName;
        final String notes;
        final String apkUrl;
        final String sha256;

        ManifestInfo(int versionCode, String versionName, String notes, String apkUrl, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.notes = notes;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
        }
    }

    /** Its message is shown to the user as it is. */
    static final class UpdateException extends Exception {
        UpdateException(String message) {
            super(message);
        }

        UpdateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Called by downloadAndVerify on its own thread after each chunk is written; done counts bytes
     * so far, and total is the Content-Length, or -1 when the server sends none.
     */
    interface ProgressListener {
        /** percent is -1 while the total size is unknown. */
        void onProgress(long done, long total, int percent);
    }

    private UpdateManager() {}

    /**
     * Refuses a manifest whose packageName differs from the given one before any other field is
     * read.
     */
    static ManifestInfo fetchManifest(String packageName) throws UpdateException {
        HttpURLConnection c = null;
        try {
            // This URL is also the base for a relative apkUrl, so an apkUrl of builds/virgo.apk
            // resolves to the builds folder beside the manifest file.
            URL manifestUrl = new URL(System.getProperty("virgo.update.manifestUrl", DEFAULT_MANIFEST_URL));
            c = open(manifestUrl);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("Server update menjawab HTTP " + code + ". Coba lagi nanti.");
            }
            // A body that is not a JSON object throws JSONException, which the first catch turns
            // into the unreadable-manifest message.
            JSONObject json = new JSONObject(GeminiClient.readAll(c.getInputStream()));
            if (!packageName.equals(json.optString("packageName"))) {
                throw new UpdateException("Manifest update bukan untuk aplikasi ini.");
            }
            // The opt getters with defaults let a missing field fall through to the single
            // completeness check below instead of throwing.
            int versionCode = json.optInt("versionCode", 0);
            String versionName = json.optString("versionName", "");
            String apkUrl = json.optString("apkUrl", "");
            // Lowercased so that a digest written in uppercase still equals the lowercase hex that
            // downloadAndVerify builds.
            String sha256 = json.optString("sha256", "").toLowerCase(Locale.ROOT);
            // A zero or negative versionCode, an empty name or URL, or a digest that is not
            // exactly 64 hex characters all give the same incomplete-manifest error.
            if (versionCode <= 0 || versionName.isEmpty() || apkUrl.isEmpty() || !sha256.matches("[0-9a-f]{64}")) {
                throw new UpdateException("Manifest update tidak lengkap.");
            }
            // new URL(base, spec) keeps an absolute apkUrl and resolves a relative one; a
            // malformed value throws MalformedURLException, which the generic catch reports as a
            // connection failure.
            return new ManifestInfo(versionCode, versionName, json.optString("notes", ""),
                new URL(manifestUrl, apkUrl).toString(), sha256);
        } catch (JSONException error) {
            throw new UpdateException("Manifest update tidak dapat dibaca.", error);
        } catch (UpdateException error) {
            // Rethrown unchanged so that the specific messages above are not replaced by the
            // generic connection message of the next catch, which would also match them.
            throw error;
        } catch (Exception error) {
            throw new UpdateException("Tidak dapat terhubung ke server update. Periksa koneksi internet lalu coba lagi.", error);
        } finally {
            // Runs on success and failure alike and releases the connection once the body has been
            // read.
            if (c != null) c.disconnect();
        }
    }

    /**
     * A null manifest counts as not newer, and the comparison is strict, so a manifest with the
     * installed versionCode is not offered.
     */
    static boolean isNewer(ManifestInfo info, int currentVersionCode) {
        return info != null && info.versionCode > currentVersionCode;
    }

    /**
     * When this is false, the caller should start installPermissionIntent before installerIntent.
     */
    static boolean canInstallPackages(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Opens the system setting for this app's unknown-sources permission, addressed by a package:
     * Uri built from the app's own package name.
     */
    static Intent installPermissionIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Downloads into the folder that @xml/file_paths shares. Any failure deletes the file, so only a
     * verified APK is ever left for the installer.
     */
    @SuppressWarnings("deprecation")
    static File downloadAndVerify(Context context, ManifestInfo info, int currentVersionCode,
                                  ProgressListener progress) throws UpdateException {
        // FileProvider.getUriForFile in installerIntent throws for a file outside the shared path,
        // so this folder and the provider configuration have to agree.
        File dir = new File(context.getCacheDir(), "updates");
        // Named by the manifest's versionCode: version 17 is stored as virgo-17.apk, and retrying
        // the same version overwrites that file.
        File apk = new File(dir, "virgo-" + info.versionCode + ".apk");
        HttpURLConnection c = null;
        try {
            // A folder that neither exists nor can be created becomes an IOException, so it gets
            // the download-failed message and the cleanup below.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No folder " + dir);
            c = open(new URL(info.apkUrl));
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new UpdateException("Unduhan update gagal: server menjawab HTTP " + code + ".");
            }
            // -1 when the server sends no length; percent is then reported as -1 for every chunk.
            long total = c.getContentLengthLong();
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                // Starts at -2, a value percent never takes, so the first chunk is always
                // reported.
                int lastPercent = -2;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    // The digest receives the same bytes in the same order as the file, so the
                    // file never has to be read back to be hashed.
                    sha256.update(buffer, 0, read);
                    done += read;
                    // Multiplying before dividing keeps the whole-number percent exact, and long
                    // arithmetic avoids overflow: done 655,360 of total 2,000,000 gives 65,536,000
                    // / 2,000,000 = 32.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    // With a known size, the listener runs only when the whole percent changes;
                    // with an unknown size it runs after every chunk, so the byte count still
                    // visibly grows.
                    if (percent != lastPercent || percent < 0) progress.onProgress(done, total, percent);
                    lastPercent = percent;
                }
            }
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, and %x on a Byte prints negatives
            // unsigned (-1 becomes ff), giving the 64-character form that fetchManifest stored.
            for (byte b : sha256.digest()) hex.append(String.format("%02x", b));
            // Checked before the file is parsed, so a file whose bytes differ from the manifest's
            // digest never reaches the package manager.
            if (!hex.toString().equals(info.sha256)) {
                throw new UpdateException("File update tidak cocok dengan checksum SHA-256. Update dibatalkan.");
            }
            // Reads the archive's package data without installing it; null means the file is not a
            // readable package.
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                throw new UpdateException("File update bukan paket Virgo. Update dibatalkan.");
            }
            // Compares the archive's own versionCode, not the manifest's, with the installed one;
            // this deprecated int field is what the method's SuppressWarnings covers.
            if (archive.versionCode <= currentVersionCode) {
                throw new UpdateException("File update tidak lebih baru dari versi terpasang. Update dibatalkan.");
            }
            return apk;
        } catch (UpdateException error) {
            // Deleting here and in the next catch leaves no partly written or rejected APK in the
            // cache; the result of delete is ignored.
            apk.delete();
            throw error;
        } catch (IOException | GeneralSecurityException error) {
            apk.delete();
            throw new UpdateException("Unduhan update gagal. Periksa koneksi internet lalu coba lagi.", error);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The package installer for the APK's content Uri, allowed to read it. */
    static Intent installerIntent(Context context, File apk) {
        // The authority is the package name plus .fileprovider, which must match the provider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The installer runs as another app, so it can read the content Uri only through this
        // grant on the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Only creates and configures the connection; the request is sent by the first getResponseCode
     * call.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        return c;
    }
}
