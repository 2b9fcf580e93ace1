/*
 * Holds one shared composable lambda that shows a badge reading "New", translated through the
 * current LocalI18n.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n

object `ComposableSingletons$BadgeKt` {
    internal val `lambda$2114419989`: @Composable () -> Unit = {
        val i18n = LocalI18n.current
        BadgeText(i18n.tr("New"))
    }
}
