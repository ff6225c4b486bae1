/*
 * Deletes the shot's file from storage, then removes that shot from the observable list.
 */
package fr.torratec.assistant

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DeleteShot(
    private val shot: Shot,
    private val shots: SnapshotStateList<Shot>,
) : Function0<Unit> {
    override operator fun invoke() {
        shot.file.delete()
        shots.remove(shot)
    }
}
