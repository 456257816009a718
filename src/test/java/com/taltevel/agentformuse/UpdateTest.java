/*
 * Serves update files from an HttpServer on the loopback interface, with the app's manifest URL
 * pointed at it through a system property. publish() writes a manifest and also registers, for the
 * download path, the PackageInfo Robolectric reports for the downloaded file. Each test calls the
 * bridge and waits for the window.__updateResult script carrying its request id. A fresh id per
 * step keeps await() from matching an earlier result, because the recorded scripts are never
 * cleared.
 */
package com.taltevel.agentformuse;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update channel is a plain static file server on this machine. */
public class UpdateTest extends VirgoTestBase {
    /**
     * The download's bytes; publish(int) hashes them, so only this body passes the checksum.
     */
    private static final byte[] APK = "APK of Virgo 1.7.2".getBytes(StandardCharsets.UTF_8);
    /**
     * Read by server handler threads while the test thread changes it, hence a concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void startUpdateServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A missing path gets a 404 with length -1, which means no body; a known path gets 200
            // with its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Uses the port actually bound, and is set before the activity launches below.
        System.setProperty("virgo.update.manifestUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/update-manifest.json");
        // The manifest's relative apkUrl resolves against the manifest URL to this path.
        files.put("/virgo-1.7.2.apk", APK);
        launchSignedIn("ayu.lestari@gmail.com");
    }

    @After
    public void stopUpdateServer() {
        // A delay of 0 stops at once, and clearing the property keeps other test classes off this
        // server.
        server.stop(0);
        System.clearProperty("virgo.update.manifestUrl");
    }

    /**
     * The name is derived from the code, so 17 gives "1.7.2" and 16 gives "1.7.1"; the downloaded
     * file is made to report the same versionCode.
     */
    private void publish(int versionCode, String sha256) {
        files.put("/update-manifest.json", ("{\"packageName\":\"com.taltevel.agentformuse\",\"versionCode\":" + versionCode
            + ",\"versionName\":\"1.7." + (versionCode - 15) + "\",\"notes\":\"Perbaikan login\","
            + "\"apkUrl\":\"virgo-1.7.2.apk\",\"sha256\":\"" + sha256 + "\"}").getBytes(StandardCharsets.UTF_8));
        archive(versionCode);
    }

    /** What the package manager reads from the downloaded APK. */
    private void archive(int versionCode) {
        // Robolectric's package manager returns this for getPackageArchiveInfo on the download
        // path, standing in for what a real APK would declare.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.taltevel.agentformuse";
        archive.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloadedApk().getPath(), archive);
    }

    private void publish(int versionCode) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, and a negative byte prints unsigned,
        // so -1 gives "ff" and 10 gives "0a", for 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
        publish(versionCode, hex.toString());
    }

    private File downloadedApk() {
        // The file name carries the versionCode, so versionCode 17 gives virgo-17.apk under the
        // cache's updates folder.
        return new File(activity.getCacheDir(), "updates/virgo-17.apk");
    }

    private JSONObject check(String requestId) throws Exception {
        bridge().checkForUpdate(requestId);
        // A null status accepts the first result for this id, whatever its status.
        return await("window.__updateResult", requestId, null);
    }

    @Test
    public void checkingForUpdateReportsANewerVersionOrNone() throws Exception {
        // The assertions on 17 and 16 hold only if the running app's versionCode is at least 16
        // and below 17.
        publish(17);
        JSONObject available = check("c1");
        assertEquals("update_available", available.getString("status"));
        assertEquals(17, available.getInt("versionCode"));
        assertEquals("1.7.2", available.getString("versionName"));
        assertEquals("Perbaikan login", available.getString("notes"));

        publish(16);
        assertEquals("up_to_date", check("c2").getString("status"));

        // Same manifest for another package name.
        files.put("/update-manifest.json", new String(files.get("/update-manifest.json"), StandardCharsets.UTF_8)
            .replace("com.taltevel.agentformuse", "com.example.lain").getBytes(StandardCharsets.UTF_8));
        assertEquals("Manifest update bukan untuk aplikasi ini.", check("c5").getString("message"));
        // Has only packageName and versionCode, with no name, apkUrl or sha256.
        files.put("/update-manifest.json", "{\"packageName\":\"com.taltevel.agentformuse\",\"versionCode\":17}".getBytes(StandardCharsets.UTF_8));
        assertEquals("Manifest update tidak lengkap.", check("c6").getString("message"));

        files.put("/update-manifest.json", "<html>bukan JSON</html>".getBytes(StandardCharsets.UTF_8));
        JSONObject broken = check("c3");
        assertEquals("error", broken.getString("status"));
        assertEquals("Manifest update tidak dapat dibaca.", broken.getString("message"));

        // Kept last, because the server is not restarted after this.
        server.stop(0);
        JSONObject unreachable = check("c4");
        assertEquals("error", unreachable.getString("status"));
        assertTrue(unreachable.getString("message").startsWith("Tidak dapat terhubung ke server update"));
    }

    @Test
    public void updateNowDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        publish(17);
        check("c1");
        bridge().downloadAndInstallUpdate("u1");
        await("window.__updateResult", "u1", "installer_opened");
        List<JSONObject> results = results("window.__updateResult");
        // The result before the final installer_opened one is the last progress report; the body
        // is 18 bytes, so it shows 100 percent and 18 bytes.
        JSONObject progress = results.get(results.size() - 2);
        assertEquals("downloading", progress.getString("status"));
        assertEquals(100, progress.getInt("percent"));
        assertEquals(APK.length, progress.getLong("downloadedBytes"));

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer can read the file only through this granted content Uri, not by a file
        // path.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri apk = installer.getData();
        // Built by FileProvider: the authority is the package name plus ".fileprovider", and the
        // first path segment names the shared folder.
        assertEquals("content://com.taltevel.agentformuse.fileprovider/updates/virgo-17.apk", apk.toString());
        // Reading back through the content resolver goes through the provider's openFile and must
        // give the served bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(apk)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void aFileThatFailsVerificationOpensNoInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // 64 zeros never match the digest of the served body.
        publish(17, "0".repeat(64));
        check("c1");
        bridge().downloadAndInstallUpdate("u1");
        JSONObject error = await("window.__updateResult", "u1", "error");
        assertTrue(error.getString("message").contains("SHA-256"));

        publish(17);
        // The checksum now matches, but the file reports versionCode 16, so it is refused as not
        // newer than the update that was checked.
        archive(16);
        check("c2");
        bridge().downloadAndInstallUpdate("u2");
        assertTrue(await("window.__updateResult", "u2", "error").getString("message").contains("tidak lebih baru"));
        // Nothing was started after either refusal, and the rejected download is deleted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(downloadedApk().exists());
    }

    @Test
    public void updateNowAsksForTheInstallPermissionAndGoesOnWithIt() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        publish(17);
        check("c1");
        bridge().downloadAndInstallUpdate("u1");
        await("window.__updateResult", "u1", "permission_required");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.taltevel.agentformuse", settings.getDataString());

        // Returning to the activity without the permission reports permission_required a second
        // time, so two such results are recorded for u1.
        controller.pause().resume();
        assertEquals(2, results("window.__updateResult").stream()
            .filter(r -> "permission_required".equals(r.optString("status"))).count());

        // Permission is granted while away, so the next resume carries the u2 request on to the
        // installer.
        bridge().downloadAndInstallUpdate("u2");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        await("window.__updateResult", "u2", "installer_opened");
    }

    @Test
    public void updateNowNeedsACheckAndLaterDropsIt() throws Exception {
        bridge().downloadAndInstallUpdate("u1");
        assertEquals("Periksa update terlebih dahulu.", await("window.__updateResult", "u1", "error").getString("message"));

        publish(17);
        check("c1");
        // Postponing forgets the checked update, so a new download again needs a check first.
        bridge().postponeUpdate();
        bridge().downloadAndInstallUpdate("u2");
        assertEquals("Periksa update terlebih dahulu.", await("window.__updateResult", "u2", "error").getString("message"));
    }
}
