// Stand-in for the device's media store (host part, for Robolectric): Robolectric's own provider refuses
// `_data`, so this one serves the Files, Images and Video URIs of the "media" authority from SQLite rows.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.robolectric.Robolectric;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Serves one SQLite table through all six URI patterns: the Images and Video collection URIs only
 * add a media_type filter, and item URIs filter by _id alone, so an image's _id read through the
 * Video URI still matches its row, where the device's media store keeps each collection to its own
 * type.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int FILES = 1, FILE = 2, IMAGES = 3, IMAGE = 4, VIDEOS = 5, VIDEO = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "external/file/#", FILE);
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/images/media/#", IMAGE);
        MATCHER.addURI("media", "external/video/media", VIDEOS);
        MATCHER.addURI("media", "external/video/media/#", VIDEO);
    }

    private SQLiteDatabase db;

    /** Registers this provider for the "media" authority in place of Robolectric's. */
    public static void install() {
        // Robolectric's native runtime fills its JNI class table on the first native call that needs it, with that
        // caller's JNIEnv; two decode threads making that first call at once can abort the JVM. Make it here, on
        // the main thread, before any background thread runs.
        try (FileInputStream in = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Indexes a file as the media scanner does: its old row goes, a new one comes if the file exists. */
    public static Uri index(Context context, String path) {
        Uri files = MediaStore.Files.getContentUri("external");
        context.getContentResolver().delete(files, FileColumns.DATA + "=?", new String[] {path});
        if (!new File(path).isFile()) return null;
        ContentValues values = new ContentValues();
        values.put(FileColumns.DATA, path);
        return context.getContentResolver().insert(files, values);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so every row is lost with this provider, where
        // the device keeps its media store on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, bucket_id TEXT, bucket_display_name TEXT, _size INTEGER, mime_type TEXT,"
                + " media_type INTEGER, width INTEGER, height INTEGER, duration INTEGER, date_added INTEGER,"
                + " date_modified INTEGER)");
        return true;
    }

    /** The selection that narrows the Files table to what the URI names. */
    private static String where(Uri uri, String selection) {
        String type;
        switch (MATCHER.match(uri)) {
            case FILES: type = null; break;
            case IMAGES: type = "media_type=" + FileColumns.MEDIA_TYPE_IMAGE; break;
            case VIDEOS: type = "media_type=" + FileColumns.MEDIA_TYPE_VIDEO; break;
            case FILE: case IMAGE: case VIDEO: type = "_id=" + ContentUris.parseId(uri); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (type == null) return selection;
        return selection == null || selection.isEmpty() ? type : "(" + type + ") AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(FileColumns.DATA);
        File file = new File(path);
        String name = file.getName();
        // The MIME type comes only from the extension and this short fixed list; any other
        // extension, even one the device's media store knows, gives application/octet-stream and
        // media type none here.
        String mime = mimeOf(name);
        int type = mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_NONE;
        ContentValues row = new ContentValues();
        row.put(FileColumns.DATA, path);
        row.put(FileColumns.DISPLAY_NAME, name);
        row.put(FileColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        String folder = file.getParent() == null ? "" : file.getParent();
        row.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(folder.toLowerCase(Locale.ROOT).hashCode()));
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(folder).getName());
        row.put(FileColumns.SIZE, file.length());
        row.put(FileColumns.MIME_TYPE, mime);
        row.put(FileColumns.MEDIA_TYPE, type);
        // date_added takes the file's modification time here, where the device's media store
        // records when the row was added.
        row.put(FileColumns.DATE_ADDED, file.lastModified() / 1000);
        row.put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        if (type == FileColumns.MEDIA_TYPE_IMAGE && file.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // decodeFile closes its stream through libcore's IoBridge, which Java 17 refuses; a stream closed here works.
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            row.put(FileColumns.WIDTH, options.outWidth);
            row.put(FileColumns.HEIGHT, options.outHeight);
        } else if (type == FileColumns.MEDIA_TYPE_VIDEO && file.isFile()) {
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(path);
            row.put(FileColumns.WIDTH, retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            row.put(FileColumns.HEIGHT, retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            row.put(MediaStore.MediaColumns.DURATION, retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        }
        row.putAll(values);
        long id = db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        Uri base = type == FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(base, id);
    }

    private static String mimeOf(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "webp": return "image/webp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            default: return "application/octet-stream";
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, where the device's media store gives a MIME type for its URIs.
        return null;
    }
}
