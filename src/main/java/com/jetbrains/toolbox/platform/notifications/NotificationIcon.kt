/*
 * Wraps an image key as a notification icon and offers four shared presets that map severity names
 * to generic image keys.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

/**
 * As a data class, two icons with equal keys are equal.
 */
public data class NotificationIcon(val iconKey: ImageKey) {
    /**
     * The presets, named as their callers use them.
     */
    public companion object {
        public val error: NotificationIcon = NotificationIcon(GenericImageKeys.Error)
        public val warning: NotificationIcon = NotificationIcon(GenericImageKeys.Warning)
        /**
         * The success preset uses the checkmark key.
         */
        public val success: NotificationIcon = NotificationIcon(GenericImageKeys.Checkmark)
        public val info: NotificationIcon = NotificationIcon(GenericImageKeys.Information)
    }
}
