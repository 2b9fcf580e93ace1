/*
 * Draws an environment icon inside a fixed 2-unit box and always passes the Disconnected status.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import org.jetbrains.crystal.geometry.unit

private class EnvironmentHintIcon(
    private val icon: Image
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The radii are fixed: 0.75 unit for the main icon and 0.25 unit for the status icon.
        EnvironmentIcon(icon, ConnectionStatus.Disconnected, modifier = Modifier.size(2.unit),
            mainIconRadius = 0.75.unit, statusIconRadius = 0.25.unit)
    }
}
