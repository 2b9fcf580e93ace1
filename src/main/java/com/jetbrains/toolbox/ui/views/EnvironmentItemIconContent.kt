package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon

import org.jetbrains.crystal.geometry.unit

/**
 * Displays the icon and status for an environment.
 *
 * @param icon to show
 * @param environmentStatus for the environment
 */
class EnvironmentItemIconContent(
    private val icon: Image,
    private val environmentStatus: ConnectionStatus
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Main radius .75.unit plus status radius .25.unit is 1.unit, half of the 2.unit size.
        EnvironmentIcon(
            icon = icon,
            status = environmentStatus,
            modifier = Modifier.size(2.unit),
            mainIconRadius = .75.unit,
            statusIconRadius = .25.unit
        )
    }
}
