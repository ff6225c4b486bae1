package fr.torratec.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rotation de 90° du fichier en off-main, puis remplacement de la miniature dans
 *  la liste. No-op si la photo a été retirée de la liste entre-temps. */
suspend fun turnShotThumb(shots: SnapshotStateList<Shot>, shot: Shot) {
    val thumb = withContext(Dispatchers.IO) { shot.file.turnFile(90) }
    // Looked up after the rotation, as the list may change meanwhile; -1 skips replacement.
    val i = shots.indexOf(shot)
    if (i >= 0) shots[i] = Shot(shot.file, thumb)
}
