/*
 * Exposes the storage manager's last-started-version check as a suspending call on the instance.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.settings.StorageManager

internal class LastStartedVersionCheck(
    private val storageManager: StorageManager,
) {

    suspend operator fun invoke() {
        storageManager.checkLastStartedVersion()
    }
}
