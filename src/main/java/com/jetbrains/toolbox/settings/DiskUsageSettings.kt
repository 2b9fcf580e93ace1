/*
 * Stores disk-usage notification settings under snake_case keys and defines a minimum threshold.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiskUsageSettings(
    @SerialName("notifications_enabled")
    val notificationsEnabled: Boolean = true,
    @SerialName("notification_threshold_bytes")
    val notificationThresholdBytes: Long? = null,
) {
    companion object {
        /**
         * Defaults to 3 GiB (3,221,225,472 bytes) when the property is absent or not a valid long.
         */
        val MIN_THRESHOLD_BYTES: Long = System.getProperty("toolbox.diskUsage.minThresholdBytes")?.toLongOrNull() ?: (3L * 1024 * 1024 * 1024)
    }
}
