package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.net.URL
import kotlinx.coroutines.flow.Flow

/**
 * Shows user notifications, including progress ones driven by a flow.
 */
interface NotificationManager {
    /**
     * Shows a progress notification driven by the given flow; [onCancel] is invoked when it is cancelled.
     */
    suspend fun showCWMProgressNotification(
        title: String,
        notifications: Flow<ProgressNotification>,
        onCancel: () -> Unit,
    )

    fun showSelfUpdateFailNotification(text: LocalizableString, downloadLink: URL)

    fun clearSelfUpdateFailNotification()

    fun showLogCollectionNotification(
        environmentName: String,
        toolNameWithVersion: String?,
        progress: Flow<ProgressNotification>,
        onCancel: () -> Unit,
    )
}
