package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon

import org.jetbrains.crystal.geometry.u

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
        // Main radius .75.u plus status radius .25.u is 1.u, half of the 2.u size.
        EnvironmentIcon(
            icon = icon,
            status = environmentStatus,
            modifier = Modifier.size(2.u),
            mainIconRadius = .75.u,
            statusIconRadius = .25.u
        )
    }
}
