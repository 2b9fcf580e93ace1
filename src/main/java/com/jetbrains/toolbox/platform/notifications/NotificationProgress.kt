/*
 * Progress is either indeterminate or a Float value with optional localizable text.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.api.localization.LocalizableString

public sealed interface NotificationProgress {
    public data object Indeterminate : NotificationProgress
    /**
     * Nothing here bounds value, and text may be null.
     */
    public data class Determinate(val value: Float, val text: LocalizableString?) : NotificationProgress
}
