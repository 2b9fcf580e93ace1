/*
 * Wraps WidgetContent in a stored composable lambda that callers can pass on as content.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.widget.components.WidgetContent

internal val trayWidgetContent: @Composable (() -> Unit) = {
    WidgetContent()
}
