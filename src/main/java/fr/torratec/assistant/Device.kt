package fr.torratec.assistant

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

// Ce que l'appli demande à Android : navigateur, visionneuse PDF, impression, Téléchargements, photos.

private fun start(context: Context, intent: Intent) {
    // Sans appli pour l'ouvrir, on ne fait rien.
    runCatching { context.startActivity(intent) }
}

fun openWeb(context: Context, url: String) = start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun openThreadOnSite(context: Context, platform: String, conversationId: String) = openWeb(
    context,
    if (platform == "leboncoin") "https://www.leboncoin.fr/messages/id/$conversationId"
    else "https://www.torratec.fr/inbox/$conversationId",
)

fun openConversation(context: Context, id: String) = openThreadOnSite(context, "torratec", id)

fun openPdf(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
    start(context, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

/** Copie le fichier dans Téléchargements ; false si Android le refuse. */
fun saveToDownloads(context: Context, file: File): Boolean = runCatching {
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, file.name)
        put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
    }
    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
    context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
}.isSuccess

/** Envoie le PDF au service d'impression d'Android. */
fun printPdf(context: Context, file: File) {
    context.getSystemService(PrintManager::class.java)!!.print(file.name, object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
            callback.onLayoutFinished(PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
        }

        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
            FileOutputStream(destination.fileDescriptor).use { out -> file.inputStream().use { it.copyTo(out) } }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }, null)
}

/** Tourne le JPEG de [degrees] et le réécrit ; renvoie sa nouvelle miniature. */
fun File.turnFile(degrees: Int): Bitmap? {
    val source = BitmapFactory.decodeFile(path) ?: return null
    val turned = Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    outputStream().use { turned.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    return thumbnail()
}

/** Applique l'orientation EXIF aux pixels (le fichier réécrit n'en a plus). */
fun File.makeUpright() {
    when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> turnFile(90)
        ExifInterface.ORIENTATION_ROTATE_180 -> turnFile(180)
        ExifInterface.ORIENTATION_ROTATE_270 -> turnFile(270)
    }
}

/** Miniature d'environ 300 px de côté. */
fun File.thumbnail(): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 300) sample *= 2
    return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
}
