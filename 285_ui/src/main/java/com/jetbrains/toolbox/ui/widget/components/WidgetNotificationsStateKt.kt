@file:JvmName("WidgetNotificationsStateKt")

package com.jetbrains.toolbox.ui.widget.components

import com.jetbrains.app.desktop.compose.getUnit

/**
 * Computed once, when this file's class initializes, not on each composition.
 */
internal val WidgetNotificationsGap: Float = getUnit(0.75)
