/*
 * Holds shared UI values: the issue-report URL, computed once by generateReportIssueUrl at file
 * initialization, plus tray and window sizes and paddings.
 */
@file:JvmName("ConstantsKt")

package com.jetbrains.toolbox.ui

import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit

val REPORT_ISSUE_URL = generateReportIssueUrl()

val TRAY_WIDGET_WIDTH = 440.dp
val TRAY_WIDGET_HEIGHT = 700.dp

val APP_HORIZONTAL_PADDING = 3.unit
val APP_VERTICAL_PADDING = 2.unit
val APP_FULL_WIDE_WINDOW_HEADER_HEIGHT = 30.dp

val APP_FULL_WINDOW_WIDTH = 800.dp
val APP_FULL_WINDOW_HEIGHT = 800.dp
