/*
 * Declares the notification gap as a Float through the geometry unit extension.
 */
@file:JvmName("WidgetNotificationsStateKt")

package com.jetbrains.toolbox.ui.widget.components

import org.jetbrains.crystal.geometry.unit

internal val WidgetNotificationsGap: Float = 0.75.unit
