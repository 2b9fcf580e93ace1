package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH

/** The smallest size of the full app window: as narrow as the tray widget's layout. */
val APP_FULL_WINDOW_MIN_WIDTH = TRAY_WIDGET_WIDTH
val APP_FULL_WINDOW_MIN_HEIGHT = 400.dp
