// Stand-in for androidx.core.content.FileProvider (not served by any registry here): content Uris
// for files in the folders that the provider's android.support.FILE_PROVIDER_PATHS XML shares
// (cache-path and files-path), opened read-only, as the package installer needs.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getCanonicalPath() + File.separator;
                if (path.startsWith(rootPath)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/"))
                        .build();
                }
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("Failed to resolve " + file, error);
        }
        throw new IllegalArgumentException("No shared folder of " + authority + " holds " + file);
    }

    private static Map<String, File> roots(Context context, String authority) throws IOException {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Unknown authority " + authority);
        try (XmlResourceParser parser = info.loadXmlMetaData(pm, META_DATA)) {
            if (parser == null) throw new IllegalArgumentException("No " + META_DATA + " for " + authority);
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) continue;
                // Only cache-path and files-path count; the real FileProvider also shares
                // root-path and the external paths.
                File base = "cache-path".equals(parser.getName()) ? context.getCacheDir()
                    : "files-path".equals(parser.getName()) ? context.getFilesDir() : null;
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                if (base != null && name != null) roots.put(name, path == null ? base : new File(base, path));
            }
        } catch (org.xmlpull.v1.XmlPullParserException error) {
            throw new IOException(error);
        }
        return roots;
    }

    /**
     * Mode is ignored: files always open read-only, while the real provider honours the given
     * mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            List<String> segments = uri.getPathSegments();
            File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
            if (root == null) throw new FileNotFoundException("Not shared: " + uri);
            File file = new File(root, String.join("/", segments.subList(1, segments.size()))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("Not shared: " + uri);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only .apk gets a specific type, where the real provider looks each extension up in
        // MimeTypeMap.
        return uri.getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The real provider answers with a cursor of display name and size, not null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The real provider deletes the file and returns 1 or 0 instead of throwing.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
