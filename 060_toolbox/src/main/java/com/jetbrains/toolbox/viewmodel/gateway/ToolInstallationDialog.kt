package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory

/**
 * The id "tool_install" stays fixed; only the title goes through trl.
 */
private val ToolInstallNotificationCategory = NotificationCategory("tool_install", trl("Installation"))
