package org.jetbrains.crystal

import androidx.compose.runtime.DisposableEffectResult

/**
 * Hides the blocking overlay when the effect leaves the composition.
 */
class BlockingOverlayDisposable(private val blockingOverlayState: BlockingOverlayState?) : DisposableEffectResult {
    override fun dispose() {
        // A null state means there is no overlay to hide, so dispose does nothing.
        blockingOverlayState?.let {
            it.displayed = false
        }
    }
}
