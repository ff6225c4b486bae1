package fr.torratec.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TurnShot(
    private val turnShot: Function1<Shot, Unit>,
    private val shot: Shot,
) : Function0<Unit> {
    /**
     * Binds one shot so the callback takes no arguments.
     */
    override operator fun invoke() {
        turnShot(shot)
    }
}

/** Rotation de 90° du fichier en off-main, puis remplacement de la miniature dans
 *  la liste. No-op si la photo a été retirée de la liste entre-temps. */
suspend fun turnShotThumb(shots: SnapshotStateList<Shot>, shot: Shot) {
    val thumb = withContext(Dispatchers.IO) { shot.file.turnFile(90) }
    // Looked up after the rotation, as the list may change meanwhile; -1 skips replacement.
    val i = shots.indexOf(shot)
    if (i >= 0) shots[i] = Shot(shot.file, thumb)
}
