/*
 * Starts an update through the given manager without showing release notes.
 */
package views

import com.jetbrains.toolbox.UpdateManager

suspend fun updateOnClick(updateManager: UpdateManager){
    updateManager.update(showReleaseNotes = false)
}
