/*
 * Sets the flag to true before the suspending download-cache clear and back to false once that
 * call returns.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.ApplicationDiskUsage

internal suspend fun clearCache(diskSize: ApplicationDiskUsage, removing: MutableState<Boolean>) {
	removing.value = true
	diskSize.clearDownloadCache()
	removing.value = false
}
