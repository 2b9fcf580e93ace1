/*
 * Each call copies the application manager's current updatesCount into notifications; the reason
 * is ignored, so every model update reason causes the same refresh.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Notifications

internal class UpdatesCountSync(private val notifications: Notifications, private val applicationManager: ApplicationManagerImpl) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") reason: ModelUpdateReason) {
        notifications.setUpdatesCount(applicationManager.updatesCount)
    }
}
