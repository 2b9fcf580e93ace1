/*
 * Copies the application manager's current updates count into notifications on each model update;
 * the reason is ignored, so every reason pushes the count.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Notifications

internal class UpdatesCountHandler(
    private val notifications: Notifications,
    private val applicationManager: ApplicationManagerImpl,
) {
    suspend operator fun invoke(reason: ModelUpdateReason) {
        notifications.setUpdatesCount(applicationManager.updatesCount)
    }

}
