/*
 * Fixed dp and sp constants for a tool card's layout, spacing and text styling, with font settings
 * grouped under Typography.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ToolCardDefaults {
    // Layout dimensions
    val Height = 64.dp
    val ContentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp)
    val IconSize = 32.dp
    val Spacing = 12.dp
    val CornerRadius = 6.dp

    // Text positioning
    val IconTopOffset = 8.dp
    /**
     * Half the icon offset: 8.dp / 2 gives 4.dp.
     */
    val TitleOffsetSplit = IconTopOffset / 2
    val TextColumnBottomPadding = 4.dp
    val LineSpacing = 4.dp
    /**
     * Centered alignment with Trim.None keeps the extra line-height space above the first line and
     * below the last, rather than trimming it.
     */
    val TextLineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    )
    val TrailingSpacing = 10.dp
    val DescriptionWidth = 194.dp
    val ProgressBarHeight = 4.dp

    object Typography {
        val TitleSize = 14.sp
        /**
         * Each line height is 2sp above its font size (14/16, 12/14, 11/13); centered alignment
         * splits that evenly, 1sp above and 1sp below.
         */
        val TitleLineHeight = 16.sp
        val TitleWeight = FontWeight.Bold
        val SubtitleSize = 12.sp
        val SubtitleLineHeight = 14.sp
        val SubtitleWeight = FontWeight.Medium
        val CaptionSize = 11.sp
        val CaptionLineHeight = 13.sp
        val CaptionWeight = FontWeight.Normal
    }
}
