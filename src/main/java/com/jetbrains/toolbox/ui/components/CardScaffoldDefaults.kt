package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import org.jetbrains.crystal.geometry.unit

/** Gaps and sizes of a card's title block (TitleScaffold). */
object TitleScaffoldDefaults {
    val gap = 1.unit
    val subtitleGap = 0.5.unit
    val minHeight = 3.unit
    val padding = PaddingValues(top = 0.25.unit)
}

/** Gap and icon size of a card's subtitle line (SubtitleScaffold). */
object SubtitleScaffoldDefaults {
    val gap = 0.5.unit
    val iconSize = 2.unit
}

/** Padding of the action strip of a split card. */
object SplitCardActionLayoutDefaults {
    val stripPadding = PaddingValues(top = 1.75.unit, start = 1.unit, end = 1.unit)
}
