/*
 * Helpers for the app's files on external storage and their MediaStore entries. getAppFolderPath
 * and getTempFolderPath create the GIFMaker folder and its temp subfolder on demand. The naming
 * helpers build on them and name outputs after the current time down to the second. The remaining
 * functions register, look up or remove files in the media store through the content resolver, or
 * write numbered JPEG frames into the temp folder.
 */
package com.qualeren.gifmaker.extension

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

fun getAppFolderPath(): String {
    val path = Environment.getExternalStorageDirectory().absolutePath + "/GIFMaker"
    val appDir = File(path)
    // Creates the folder on first use; the path string is returned whether or not mkdir succeeded.
    if (!appDir.exists()) {
        appDir.mkdir()
    }
    return path
}

fun getTempFolderPath(): String {
    val path = getAppFolderPath() + "/temp"
    val appTempDir = File(path)
    if (!appTempDir.exists()) {
        appTempDir.mkdir()
    }
    return path
}

fun createUniqueFile(): File {
    val dir = getAppFolderPath()
    // Names have one-second resolution, so two calls within the same second produce the same File.
    val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(System.currentTimeMillis())
    val fileName = date + ".gif"

    val dirFile = File(dir)
    if (!dirFile.exists()) {
        dirFile.mkdirs()
    }

    return File(dir, fileName)
}

/**
 * Builds the same timestamped name as createUniqueFile but with .mp4, and returns only a path
 * string without creating anything on disk.
 */
fun createUniqueVideoPath(): String {
    val dir = getAppFolderPath()
    val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(System.currentTimeMillis())
    val fileName = date + ".mp4"
    return "$dir/$fileName"
}

/**
 * Passing null for MIME types lets the scanner infer the type; the scanned path and resulting
 * content Uri are forwarded to callback.
 */
fun scanFile(context: Context, path: String, callback: (path: String, uri: Uri) -> Unit) {
    MediaScannerConnection.scanFile(context,
        arrayOf(path), null
    ) { scanPath, uri -> callback(scanPath, uri) }
}

fun deleteFileInGallery(context: Context, file: File) {
    // Falls back to the absolute path when resolving the canonical form throws IOException.
    val canonicalPath =
        try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }

    val contentResolver = context.contentResolver
    val uri = MediaStore.Files.getContentUri("external")
    // Matches rows by their stored file path in the external Files table, so the delete is not
    // limited to images even though the column constant comes from Images.
    val where = MediaStore.Images.Media.DATA + "=?"

    val deletedRows = contentResolver.delete(uri, where, arrayOf(canonicalPath))
    if (deletedRows == 0) {
        // The media store may have indexed the file under its non-canonical path
        val absolutePath = file.absolutePath
        // A second delete is tried only when the paths differ, since repeating it with the same
        // argument would match nothing new.
        if (absolutePath != canonicalPath) {
            contentResolver.delete(uri, where, arrayOf(absolutePath))
        }
    }
}

/**
 * Depth-first, so children are removed before their directory, because File.delete fails on a
 * non-empty directory.
 */
fun deleteRecursive(fileOrDirectory: File) {
    if (fileOrDirectory.isDirectory) {
        for (child in fileOrDirectory.listFiles()) {
            deleteRecursive(child)
        }
    }
    fileOrDirectory.delete()
}

fun saveTempBitmap(bitmap: Bitmap, index: Int) {
    // Zero-pads the index to three digits so names sort in frame order, e.g. index 7 gives
    // bmp007.jpg; an index of 1000 or more gets four digits.
    val fileName = String.format("%03d", index)
    val filePath = getTempFolderPath() + "/bmp" + fileName + ".jpg"

    FileOutputStream(filePath).use {
        // Quality 100 asks for the least lossy JPEG encoding.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        it.flush()
        it.close()
    }
}

/**
 * Returns the images content Uri whose DATA column equals the file's absolute path. When no row
 * matches but the file exists, it inserts a new row; when the file is missing, it returns null.
 * E.g. a found _ID of 42 yields the external images Uri with /42 appended.
 */
fun getImageUriFromPath(context: Context, file: File): Uri? {
    val projection = arrayOf(MediaStore.Images.Media._ID)
    val selectionArgs = arrayOf(file.absolutePath)

    val cursor = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        MediaStore.Images.Media.DATA + "=? ",
        selectionArgs,
        null
    )

    return if (cursor != null && cursor.moveToFirst()) {
        val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        cursor.close()
        Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id)
    } else if (file.exists()) {
        cursor?.close()
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        // insert returns the new row's Uri, or null if the provider rejects the row.
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    } else {
        cursor?.close()
        null
    }
}

/**
 * Same lookup-or-insert as getImageUriFromPath, but against the video table.
 */
fun getVideoUriFromPath(context: Context, file: File): Uri? {
    val projection = arrayOf(MediaStore.Video.Media._ID)
    val selectionArgs = arrayOf(file.absolutePath)

    val cursor = context.contentResolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        MediaStore.Video.Media.DATA + "=? ",
        selectionArgs,
        null
    )

    return if (cursor != null && cursor.moveToFirst()) {
        val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        cursor.close()
        Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id)
    } else if (file.exists()) {
        cursor?.close()
        val values = ContentValues()
        values.put(MediaStore.Video.Media.DATA, file.absolutePath)
        context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    } else {
        cursor?.close()
        null
    }
}
