/*
 * Installs one feed item through the manager and then, in every case, refreshes settings, waits
 * for the progress controller and emits a state event.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState

internal class ItemInstallCoroutine(
    private val manager: UpdateManager,
    private val item: FeedState,
    private val localItem: PatchResult,
    private val lifetime: ProgressController
) {

    suspend operator fun invoke() {
        try {
            val locked = item.isChannelLocked()
            // A locked channel installs from the current build's location instead of from the feed
            // item.
            if (locked) {
                val location = item.currentBuild.location
                manager.installItem(localItem, lifetime, location, true)
            } else {
                manager.installItem(item, localItem, lifetime, false, true)
            }
        } finally {
            (manager.settingsProvider.refresh())
            // Because this runs in finally, the wait and the state event also happen when
            // installItem throws.
            lifetime.awaitCompletion()
            manager.stateEvents.emitUnit()
        }
    }
}
