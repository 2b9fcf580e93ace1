/*
 * Draws the environment's icon with a connection status worked out from the current view state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.geometry.unit

class GatewayEnvironmentViewIcon(private val icon: ImageData, private val environmentState: State<RemoteEnvironmentViewState>) {

    /**
     * Reading environmentState.value during composition makes the icon recompose when that State
     * changes; the status uses agentState from the current value, and the caller's modifier and
     * three fixed sizes go to EnvironmentIcon.
     */
    @Composable
	operator fun invoke(modifier: Modifier) = EnvironmentIcon(
        icon,
        with(environmentState.value) { getConnectionStatus(environmentState, agentState) },
        modifier,
        Modifier.size(2.unit),
        0.75.unit,
        0.25.unit,
    )
}
