package com.qualeren.gifmaker.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens the store app on the package's page, or the web page when no store app handles it.
 */
fun Activity.goToApplicationInStore(packageName: String) {
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

fun Activity.shareMyApplication() {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
    startActivity(Intent.createChooser(intent, "Share via"))
}

/**
 * With a packageId the file goes straight to that app (a toast when it isn't installed);
 * without one a chooser opens.
 */
fun shareFileToOtherApplication(context: Context, packageId: String?, uri: Uri, mime: String) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.type = mime
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    try {
        if (packageId != null) {
            intent.setPackage(packageId)
            context.startActivity(intent)
        } else {
            context.startActivity(Intent.createChooser(intent, "Share via"))
        }
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "Application not available", Toast.LENGTH_SHORT).show()
    }
}
