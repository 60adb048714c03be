/*
 * Queries the device media store for still images, GIFs and videos, turning each cursor row into a
 * model object. Each getter builds a projection, a selection and a sort order, then loads a cursor
 * synchronously through CursorLoader.loadInBackground and walks every row. The sort direction is
 * read from SettingsPrefs.viewGallery on every call, so a changed setting applies to the next
 * query. Rows whose file path is null, or where no file is found at that path, are dropped. Calls
 * block the calling thread while the query runs.
 */
package com.qualeren.gifmaker.util

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.loader.content.CursorLoader
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.model.Video
import java.io.File

/**
 * The context supplies the content resolver that each CursorLoader queries.
 */
class MediaFetcher(private val context: Context) {
    /**
     * Returns every non-GIF image with a positive size whose file still exists. Results are newest
     * first unless the gallery setting asks for oldest first.
     */
    fun getPhotos(): List<Photo> {
        val photos: ArrayList<Photo> = ArrayList()

        // The query targets the general files table on external storage rather than the images
        // table, so the selection itself must filter by media type.
        val images = MediaStore.Files.getContentUri("external")
        val imageProjection: Array<String> = arrayOf(
            IMAGE_COLUMN_ID,
            IMAGE_COLUMN_BUCKET_ID,
            IMAGE_COLUMN_BUCKET_NAME,
            IMAGE_COLUMN_DATA,
            IMAGE_COLUMN_WIDTH,
            IMAGE_COLUMN_HEIGHT
        )
        // Ascending date added puts the oldest first. Any stored value other than
        // VIEW_GALLERY_OLDEST, including an unknown one, falls back to newest first.
        val sortOrder =
            if (SettingsPrefs.viewGallery == SettingsPrefs.VIEW_GALLERY_OLDEST) "$FILE_COLUMN_DATE_ADDED ASC" else "$FILE_COLUMN_DATE_ADDED DESC"
        // GIFs are excluded by MIME type here, so they come only from getGIFs.
        val mediaType =
            "($FILE_COLUMN_MEDIA_TYPE = $FILE_COLUMN_MEDIA_TYPE_IMAGE) AND ($FILE_COLUMN_MIME_TYPE != 'image/gif')"
        // Skips entries whose recorded size is zero.
        val size = "$FILE_COLUMN_SIZE > 0"
        // The clauses are joined with AND, giving a selection like (media_type = 1) AND (mime_type
        // != 'image/gif') AND (_size > 0).
        val selection = "$mediaType AND ($size)"

        val cursorLoader =
            CursorLoader(context, images, imageProjection, selection, null, sortOrder)
        // Runs the query on the calling thread; a null cursor leaves the list empty.
        val cursor: Cursor? = cursorLoader.loadInBackground()
        cursor?.use {
            // moveToFirst returns false on an empty result, so the do-while body never runs for an
            // empty cursor.
            if (it.moveToFirst()) {
                do {
                    // Each column index is looked up by name on every row; every name looked up
                    // here is in the projection.
                    val photoId: Long = it.getLong(it.getColumnIndex(IMAGE_COLUMN_ID))
                    // A null bucket id or bucket name becomes the string "0", so the model always
                    // receives a non-null value.
                    val photoBucketId: String =
                        it.getString(it.getColumnIndex(IMAGE_COLUMN_BUCKET_ID)) ?: "0"
                    val photoBucketName: String =
                        it.getString(it.getColumnIndex(IMAGE_COLUMN_BUCKET_NAME)) ?: "0"
                    val photoPath: String? =
                        it.getString(it.getColumnIndex(IMAGE_COLUMN_DATA))
                    val photoWidth: Int = it.getInt(it.getColumnIndex(IMAGE_COLUMN_WIDTH))
                    val photoHeight: Int = it.getInt(it.getColumnIndex(IMAGE_COLUMN_HEIGHT))
                    // Entries are added only when a path is present and a file exists at it, so
                    // stale media store rows are filtered out here.
                    if (photoPath != null && File(photoPath).exists()) {
                        photos.add(
                            Photo(
                                photoId,
                                photoPath,
                                photoBucketId,
                                photoBucketName,
                                photoWidth,
                                photoHeight
                            )
                        )

                    }
                } while (it.moveToNext())
            }
            // use also closes the cursor when the block ends, including when an exception is
            // thrown.
            it.close()
        }
        return photos
    }

    /**
     * Mirrors getPhotos with the MIME filter reversed, so it returns only images typed image/gif,
     * in the same sort order.
     */
    fun getGIFs(): List<Gif> {
        val gifs: ArrayList<Gif> = ArrayList()

        val images = MediaStore.Files.getContentUri("external")
        val imageProjection: Array<String> = arrayOf(
            IMAGE_COLUMN_ID,
            IMAGE_COLUMN_BUCKET_ID,
            IMAGE_COLUMN_BUCKET_NAME,
            IMAGE_COLUMN_DATA,
            IMAGE_COLUMN_WIDTH,
            IMAGE_COLUMN_HEIGHT
        )
        val sortOrder =
            if (SettingsPrefs.viewGallery == SettingsPrefs.VIEW_GALLERY_OLDEST) "$FILE_COLUMN_DATE_ADDED ASC" else "$FILE_COLUMN_DATE_ADDED DESC"
        // SQLite accepts == as equality, so this clause keeps only GIF rows.
        val mediaType =
            "($FILE_COLUMN_MEDIA_TYPE = $FILE_COLUMN_MEDIA_TYPE_IMAGE) AND ($FILE_COLUMN_MIME_TYPE == 'image/gif')"
        val size = "$FILE_COLUMN_SIZE > 0"
        val selection = "$mediaType AND ($size)"

        val cursorLoader =
            CursorLoader(context, images, imageProjection, selection, null, sortOrder)
        val cursor: Cursor? = cursorLoader.loadInBackground()
        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    val gifId: Long = it.getLong(it.getColumnIndex(IMAGE_COLUMN_ID))
                    val gifBucketId: String =
                        it.getString(it.getColumnIndex(IMAGE_COLUMN_BUCKET_ID)) ?: "0"
                    val gifBucketName: String =
                        it.getString(it.getColumnIndex(IMAGE_COLUMN_BUCKET_NAME)) ?: "0"
                    val gifPath: String? =
                        it.getString(it.getColumnIndex(IMAGE_COLUMN_DATA))
                    val gifWidth: Int = it.getInt(it.getColumnIndex(IMAGE_COLUMN_WIDTH))
                    val gifHeight: Int = it.getInt(it.getColumnIndex(IMAGE_COLUMN_HEIGHT))
                    if (gifPath != null && File(gifPath).exists()) {
                        gifs.add(
                            Gif(
                                gifId,
                                gifPath,
                                gifBucketId,
                                gifBucketName,
                                gifWidth,
                                gifHeight
                            )
                        )
                    }
                } while (it.moveToNext())
            }
            it.close()
        }
        return gifs
    }

    /**
     * Same pipeline for video rows, additionally reading the duration as a Long.
     */
    fun getVideos(): List<Video> {
        val videos: ArrayList<Video> = ArrayList()

        val video = MediaStore.Files.getContentUri("external")
        val videoProjection: Array<String> = arrayOf(
            VIDEO_COLUMN_ID,
            VIDEO_COLUMN_BUCKET_ID,
            VIDEO_COLUMN_BUCKET_NAME,
            VIDEO_COLUMN_DATA,
            VIDEO_COLUMN_WIDTH,
            VIDEO_COLUMN_HEIGHT,
            VIDEO_COLUMN_DURATION,
        )
        val sortOrder =
            if (SettingsPrefs.viewGallery == SettingsPrefs.VIEW_GALLERY_OLDEST) "$FILE_COLUMN_DATE_ADDED ASC" else "$FILE_COLUMN_DATE_ADDED DESC"
        // There is no MIME filter here: every video row with a positive size is included.
        val mediaType =
            "$FILE_COLUMN_MEDIA_TYPE=$FILE_COLUMN_MEDIA_TYPE_VIDEO"
        val size = "$FILE_COLUMN_SIZE> 0"
        val selection = "($mediaType) AND ($size)"

        val cursorLoader =
            CursorLoader(context, video, videoProjection, selection, null, sortOrder)
        val cursor: Cursor? = cursorLoader.loadInBackground()
        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    val videoId: Long = it.getLong(it.getColumnIndex(VIDEO_COLUMN_ID))
                    val videoBucketId: String =
                        it.getString(it.getColumnIndex(VIDEO_COLUMN_BUCKET_ID)) ?: "0"
                    val videoBucketName: String =
                        it.getString(it.getColumnIndex(VIDEO_COLUMN_BUCKET_NAME)) ?: "0"
                    val videoPath: String? =
                        it.getString(it.getColumnIndex(VIDEO_COLUMN_DATA))
                    val videoWidth: Int = it.getInt(it.getColumnIndex(VIDEO_COLUMN_WIDTH))
                    val videoHeight: Int = it.getInt(it.getColumnIndex(VIDEO_COLUMN_HEIGHT))
                    // The MediaStore DURATION column holds milliseconds.
                    val videoDuration: Long = it.getLong(it.getColumnIndex(VIDEO_COLUMN_DURATION))
                    if (videoPath != null && File(videoPath).exists()) {
                        videos.add(
                            Video(
                                videoId,
                                videoPath,
                                videoBucketId,
                                videoBucketName,
                                videoWidth,
                                videoHeight,
                                videoDuration
                            )
                        )
                    }
                } while (it.moveToNext())
            }
            it.close()
        }
        return videos
    }

    /**
     * Aliases for MediaStore column names and media-type codes. The image and video aliases name
     * columns shared by the files table, which lets all three getters query the same files URI.
     */
    companion object {
        const val FILE_COLUMN_MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE
        const val FILE_COLUMN_DATE_ADDED = MediaStore.Files.FileColumns.DATE_ADDED
        const val FILE_COLUMN_SIZE = MediaStore.Files.FileColumns.SIZE
        const val FILE_COLUMN_MIME_TYPE = MediaStore.Files.FileColumns.MIME_TYPE
        const val FILE_COLUMN_MEDIA_TYPE_IMAGE =
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        const val FILE_COLUMN_MEDIA_TYPE_VIDEO =
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO

        const val IMAGE_COLUMN_ID = MediaStore.Images.Media._ID
        const val IMAGE_COLUMN_DATA = MediaStore.Images.Media.DATA
        const val IMAGE_COLUMN_WIDTH = MediaStore.Images.Media.WIDTH
        const val IMAGE_COLUMN_HEIGHT = MediaStore.Images.Media.HEIGHT
        const val IMAGE_COLUMN_BUCKET_ID = MediaStore.Images.Media.BUCKET_ID
        const val IMAGE_COLUMN_BUCKET_NAME = MediaStore.Images.Media.BUCKET_DISPLAY_NAME

        const val VIDEO_COLUMN_ID = MediaStore.Video.Media._ID
        const val VIDEO_COLUMN_DATA = MediaStore.Video.Media.DATA
        const val VIDEO_COLUMN_WIDTH = MediaStore.Video.Media.WIDTH
        const val VIDEO_COLUMN_HEIGHT = MediaStore.Video.Media.HEIGHT
        const val VIDEO_COLUMN_BUCKET_ID = MediaStore.Video.Media.BUCKET_ID
        const val VIDEO_COLUMN_BUCKET_NAME = MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        const val VIDEO_COLUMN_DURATION = MediaStore.Video.Media.DURATION
    }
}
