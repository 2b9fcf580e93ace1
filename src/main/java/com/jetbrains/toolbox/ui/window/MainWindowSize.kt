package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_HEIGHT
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_WIDTH
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH

/** The main window's size when first shown: the app's full-window size. */
val defaultMainWindowSize = DpSize(APP_FULL_WINDOW_WIDTH, APP_FULL_WINDOW_HEIGHT)

/** The main window shrinks no further than the tray widget, the narrowest layout its screens have. */
val minMainWindowSize = DpSize(TRAY_WIDGET_WIDTH, TRAY_WIDGET_HEIGHT)
