/*
 * Runs one install request for a feed item. A disabled item first goes through runForItemInstall,
 * and the full runInstall then runs only if markers were present. The finally block runs the
 * install manager, completes the progress and emits an event even when either call throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProductFeedState

internal class InstallItemCoroutine(
    private val installer: ItemInstaller2,
    private val installItem: ProductFeedState,
    private val request: Envelope,
    private val progress: ProgressController
) {

    suspend fun invokeSuspend() {
        // Markers are read once, before any install call, so the later choice for a disabled item
        // depends on the state at entry.
        val markers = Markers.current()
        try {
            var install = true

            //Check if item is disabled.
            if (installItem.isDisabled()) {
                installer.runForItemInstall(
                    request,
                    progress,
                    installItem.getSource().getItemId(),
                    true
                )
                // A disabled item is only installed afterwards when markers are present
                install = markers != null
            }

            if (install) {
                installer.runInstall(
                    installItem,
                    request,
                    progress,
                    false,
                    true
                )
            }
        } finally {
            // Cleanup happens here so the manager and listeners are updated and progress ends
            // whether the install succeeded or failed.
            val f4Manager = installer.itemInstallManager
            f4Manager.run()
            progress.complete()
            installer.eventEmitter.emit()
        }
    }
}
