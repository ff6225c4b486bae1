/*
 * Cleanup for a camera effect: when disposed, it waits for the camera provider and unbinds all its
 * use cases.
 */
package fr.torratec.assistant

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

class UnbindCameraOnDispose(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // future.get() blocks until the provider is ready; runCatching ignores exceptions from a
        // failed future or from unbinding.
        runCatching { future.get().unbindAll() }
    }
}
