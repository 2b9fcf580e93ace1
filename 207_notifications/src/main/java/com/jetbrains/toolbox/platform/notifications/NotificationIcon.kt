package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

public data class NotificationIcon(val iconKey: ImageKey) {
    /**
     * Success is private, so outside callers can only use the Error, Warning and Info presets.
     */
    public companion object {
        public val Error: NotificationIcon = NotificationIcon(GenericImageKeys.Error)
        public val Warning: NotificationIcon = NotificationIcon(GenericImageKeys.Warning)
        private val Success = NotificationIcon(GenericImageKeys.Checkmark)
        public val Info: NotificationIcon = NotificationIcon(GenericImageKeys.Information)
    }
}
