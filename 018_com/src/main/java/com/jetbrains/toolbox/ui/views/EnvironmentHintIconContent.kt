/*
 * Builds a composable that draws the given image as a 2-unit environment icon with a thin border,
 * always marked disconnected.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import org.jetbrains.crystal.geometry.unit

/**
 * The icon of the environment hint: the environment icon shown as disconnected.
 */
internal fun ComposableDefaultIconContent(icon: ImageData): @Composable () -> Unit {
    return {
        // The status is fixed to Disconnected, so this icon never reflects a live connection.
        EnvironmentIcon(
            icon = icon,
            connectionStatus = ConnectionStatus.Disconnected,
            modifier = Modifier.size(2.unit),
            borderRatio = 0.75.unit,
            borderWidth = 0.25.unit,
        )
    }
}
