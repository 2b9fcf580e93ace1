/*
 * Sets a Compose state flag to true, runs a purge of old versions, then sets the flag back to
 * false.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager

private object PurgeOldVersionsAction {
    suspend operator fun invoke(
        applicationManager: ApplicationManager,
        removingDelegate: MutableState<Boolean>
    ) {
        // The flag is set before the suspending purge, so observers see true while it runs.
        setRemoving(removingDelegate, true)
        // If the purge throws, the reset below is skipped and the flag stays true.
        applicationManager.purgeOldVersions(false)
        setRemoving(removingDelegate, false)
    }

    private fun setRemoving(removingDelegate: MutableState<Boolean>, value: Boolean) {
        removingDelegate.value = value
    }
}
