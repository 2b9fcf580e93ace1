/*
 * Asks the update manager to perform an update, passing false, and suspends until that call
 * returns.
 */
package views

import com.jetbrains.toolbox.UpdateManager

internal suspend fun mainUpdateClickAction(updateManager: UpdateManager) {
    updateManager.update(false)
}
