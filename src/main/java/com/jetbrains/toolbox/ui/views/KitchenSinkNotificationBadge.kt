/*
 * Holds one composable lambda that draws a notification badge, handing the caller's Dp straight to
 * Badge.Notification.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.Badge

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object KitchenSinkNotificationBadge {
    /**
     * The Dp argument is passed unchanged to Badge.Notification.
     */
    val notificationBadge: @Composable (Dp) -> Unit = {
        Badge.Notification(it)
    }
}
