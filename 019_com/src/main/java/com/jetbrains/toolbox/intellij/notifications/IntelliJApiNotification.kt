/*
 * Serializable notification body carrying a build number encoded by BuildNumberSerializer, a
 * version string, and an optional payload that defaults to null.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiNotification(
    @Serializable(with = BuildNumberSerializer::class)
    val build: BuildNumber,
    val version: String,
    val payload: NotificationPayload? = null,
)
