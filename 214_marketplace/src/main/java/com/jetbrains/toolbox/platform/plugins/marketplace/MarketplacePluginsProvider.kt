package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory

/**
 * Groups Marketplace notifications under the "marketplace" key with a localized title.
 */
private val marketplaceNotificationCategory = NotificationCategory("marketplace", trl("Marketplace"))
