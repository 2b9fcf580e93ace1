/*
 * Two fixed page icon sizes, each holding its edge length in Dp.
 */
package com.jetbrains.toolbox.ui.page.models

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class PageIconSize(val dp: Dp) {
    Logo48(48.dp),
    Icon24(24.dp)
}
