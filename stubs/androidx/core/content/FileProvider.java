package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for AndroidX core's FileProvider (Google's Maven repository is not reachable here):
 * serves, read only, the files under the cache-path roots named in the provider's
 * android.support.FILE_PROVIDER_PATHS meta-data, as content://authority/name/relative-path.
 * Only cache-path roots are read, the kind the app's paths file declares.
 */
public class FileProvider extends ContentProvider {

    /** getUriForFile */
    public static Uri e(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            String[] root = root(context, authority, null, path);
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(root[0]) + "/" + Uri.encode(path.substring(root[1].length() + 1), "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException(file + " is in none of the provider's folders", e);
        }
    }

    /**
     * The [name, canonical folder] of the root that is named (name given) or holds the path (path
     * given); IllegalArgumentException when no root fits.
     */
    static String[] root(Context context, String authority, String name, String path) throws IOException {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("cache-path")) {
                    String rootName = parser.getAttributeValue(null, "name");
                    String sub = parser.getAttributeValue(null, "path");
                    String folder = new File(context.getCacheDir(), sub == null ? "" : sub).getCanonicalPath();
                    if (rootName.equals(name) || (path != null && path.startsWith(folder + "/"))) {
                        return new String[]{rootName, folder};
                    }
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
        throw new IllegalArgumentException("No configured root for " + (name != null ? name : path));
    }

    /** The file a content URI stands for. */
    public final File file(Uri uri) throws FileNotFoundException {
        try {
            String[] root = root(getContext(), uri.getAuthority(), uri.getPathSegments().get(0), null);
            return new File(root[1], uri.getPath().substring(root[0].length() + 2));
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
