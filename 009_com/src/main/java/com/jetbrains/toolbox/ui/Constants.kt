/*
 * Shared UI values: an issue-report URL built once, paddings in crystal units, a header background
 * color, and theme colors for warnings and the "new" indicator.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.geometry.unit

/**
 * Computed once, when this file's top-level properties are initialized.
 */
val REPORT_ISSUE_URL: String = generateReportIssueUrl()

val APP_HORIZONTAL_PADDING: Float = 3.unit
val APP_VERTICAL_PADDING: Float = 2.unit

val HEADER_BACKGROUND: Color = Color(0xFF121314)

val WARNING_TEXT_COLOR: ThemeColor = ThemeColor(Color(0xFFCC8B00), Color(0xFFEDA200))
val NEW_INDICATOR_CONTENT_COLOR: ThemeColor = ThemeColor(Color.White)
val NEW_INDICATOR_BACKGROUND: ThemeColor = ThemeColor(Color(0xFFEA368A))
