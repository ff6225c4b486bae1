package fr.torratec.assistant

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun conversationScreenLambda83(threadDelegate: MutableState<JSONObject?>): JSONObject? {
    return threadDelegate.value
}

private fun conversationScreenLambda84(threadDelegate: MutableState<JSONObject?>, obj: JSONObject?) {
    threadDelegate.value = obj
}

internal fun conversationScreenLambda86(textDelegate: MutableState<String>): String {
    return textDelegate.value
}

internal fun conversationScreenLambda87(textDelegate: MutableState<String>, s: String) {
    textDelegate.value = s
}

private fun conversationScreenLambda89(sendingDelegate: MutableState<Boolean>): Boolean {
    return sendingDelegate.value
}

internal fun conversationScreenLambda90(sendingDelegate: MutableState<Boolean>, z: Boolean) {
    sendingDelegate.value = z
}

internal fun conversationScreenLambda92(tickDelegate: MutableState<Int>): Int {
    return tickDelegate.value
}

internal fun conversationScreenLambda93(tickDelegate: MutableState<Int>, i: Int) {
    tickDelegate.value = i
}

private fun conversationScreenLambda96(capturedDelegate: MutableState<File?>): File? {
    return capturedDelegate.value
}

internal fun conversationScreenLambda97(capturedDelegate: MutableState<File?>, file: File?) {
    capturedDelegate.value = file
}

internal fun conversationScreenLambda100(uploadingDelegate: MutableState<Boolean>, z: Boolean) {
    uploadingDelegate.value = z
}

internal fun conversationScreenLambda99(uploadingDelegate: MutableState<Boolean>): Boolean {
    return uploadingDelegate.value
}

private fun conversationScreenLambda104Lambda103(
    photoFile: File,
    takePicture: ManagedActivityResultLauncher<Uri?, Boolean>,
    context: Context
): Unit {
    // The old file is deleted first so that, if the camera writes nothing, a previous capture
    // can't be read back as this one.
    photoFile.delete()
    // The authority must match a FileProvider declared as the package name plus ".fileprovider",
    // or getUriForFile throws IllegalArgumentException.
    var uriForFile: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
    takePicture.launch(uriForFile)
    return Unit
}

private fun conversationScreenLambda111(offerDelegate: MutableState<String>): String {
    return offerDelegate.value
}

internal fun conversationScreenLambda112(offerDelegate: MutableState<String>, s: String) {
    offerDelegate.value = s
}

private fun conversationScreenLambda114Lambda113(
    scope: CoroutineScope,
    sendingDelegate: MutableState<Boolean>,
    api: Api,
    accountName: String,
    conversationId: String,
    toast: Function1<String?, Unit>,
    offerDelegate: MutableState<String>,
    tickDelegate: MutableState<Int>,
    payload: JSONObject
): Unit {
    // The flag is set before the coroutine is launched, so it is already true before the send
    // starts.
    conversationScreenLambda90(sendingDelegate, true)
    scope.launch {
        sendOfferJob(api, accountName, conversationId, payload, toast, offerDelegate, tickDelegate, sendingDelegate)
    }
    return Unit
}

private fun conversationScreenLambda135Lambda119Lambda118(
    messages: List<JSONObject>,
    queued: List<JSONObject>,
    api: Api,
    lazyColumn: LazyListScope
): Unit {
    // The placeholder shows even when queued messages follow it.
    if (messages.isEmpty()) {
        lazyColumn.item {
            Text("No messages")
        }
    }
    lazyColumn.items(messages) { msg ->
        ChatBubble(msg, api)
    }
    // Messages waiting to be sent are listed after the delivered ones
    lazyColumn.items(queued) { msg ->
        ChatBubble(msg, api, pending = true)
    }
    return Unit
}

private fun conversationScreenLambda135Lambda127Lambda124Lambda123(
    sendOffer: Function1<JSONObject?, Unit>,
    offerDelegate: MutableState<String>
): Unit {
    // Commas become dots so decimal-comma input parses, e.g. "12,50" sends 12.5; empty or
    // non-numeric text throws NumberFormatException here.
    sendOffer(JSONObject().put("offer", conversationScreenLambda111(offerDelegate).replace(',', '.').toDouble()))
    return Unit
}

private fun conversationScreenLambda135Lambda127Lambda126Lambda125(
    sendOffer: Function1<JSONObject?, Unit>,
    lastOffer: String
): Unit {
    sendOffer(JSONObject().put("accept", lastOffer.toDouble()))
    return Unit
}

private fun conversationScreenLambda135Lambda134Lambda133Lambda132(
    scope: CoroutineScope,
    sendingDelegate: MutableState<Boolean>,
    api: Api,
    accountName: String,
    conversationId: String,
    toast: Function1<String?, Unit>,
    textDelegate: MutableState<String>,
    tickDelegate: MutableState<Int>
): Unit {
    // The flag is set before the coroutine is launched, so it is already true before the send
    // starts.
    conversationScreenLambda90(sendingDelegate, true)
    scope.launch {
        sendTextJob(api, accountName, conversationId, toast, textDelegate, tickDelegate, sendingDelegate)
    }
    return Unit
}

// Decodes a downsampled preview and rotates it upright according to its EXIF orientation
private fun uprightPreview(file: File): Bitmap? {
    try {
        var bitmap: Bitmap?
        val src: Bitmap? = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().also {
                // Each dimension is divided by 4, e.g. 4000x3000 decodes as 1000x750, one
                // sixteenth of the pixels.
                it.inSampleSize = 4
            }
        )
        bitmap = src
        if (src != null) {
            var degrees: Float
            // Only EXIF values 3, 6 and 8 rotate; 1, the default, and the mirrored values 2, 4, 5
            // and 7 are left unrotated.
            val orientation: Int = ExifInterface(file.getPath()).getAttributeInt("Orientation", 1)
            degrees = if (orientation == 3) {
                180.0f
            } else if (orientation == 6) {
                90.0f
            } else if (orientation == 8) 270.0f else 0.0f
            if (degrees != 0.0f) {
                val matrix = Matrix().also {
                    it.postRotate(degrees)
                }
                bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true)
            }
        }
        return bitmap
    } catch (_: Throwable) {
        return null
    }
}
