/*
 * Handles the result of one camera capture: on success it turns the flash state off, then
 * redresses the saved file and builds its thumbnail on the IO dispatcher, appends the shot and
 * scrolls to it; on failure it turns the flash off and shows a toast.
 */
package fr.torratec.assistant

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Callback d'ImageCapture pour ProCamera : reset du flash, redressement + miniature
 *  off-main, ajout à la liste, scroll auto, ou toast d'erreur. */
class ShotSavedCallback(
    private val scope: CoroutineScope,
    private val flash: MutableState<Boolean>,
    private val shots: SnapshotStateList<Shot>,
    private val file: File,
    private val list: LazyListState,
    private val toast: (String) -> Unit,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        flash.value = false
        scope.launch {
            // Upright correction runs before the thumbnail, so the thumbnail is built from the
            // corrected file.
            val thumb = withContext(Dispatchers.IO) {
                file.makeUpright()
                file.thumbnail()
            }
            shots.add(Shot(file, thumb))
            // After the add, the new shot sits at index size - 1: with three shots, the list
            // scrolls to index 2.
            list.animateScrollToItem(shots.size - 1)
        }
    }

    override fun onError(exception: ImageCaptureException) {
        flash.value = false
        // A null message appears as "null" in the text.
        toast("Photo ratée : ${exception.message}")
    }
}
