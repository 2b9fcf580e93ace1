package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

/** How a page grid lays out its items: at most [maxColumnCount] columns of at least [minItemWidth]. */
data class PageGridStyle(
    val maxColumnCount: Int,
    val minItemWidth: Dp,
    val spacing: Dp,
    val contentPadding: PaddingValues,
)
