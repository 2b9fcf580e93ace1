/*
 * Builds the body of a remote environment column: a bandwidth indicator, a height-capped row with
 * the state message and its actions, then a low-resource warning. Every reading goes through
 * environmentStateDelegate.value, so each recomposition shows the latest view state. A remembered
 * copy of the warning, refreshed by an effect, keeps the last non-null warning so the warning body
 * still has content after the live value turns null.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun ColumnScope.GatewayEnvironmentColumnContent(
    environmentStateDelegate: State<RemoteEnvironmentViewState>,
    agentState: AgentState,
    osIntegrationManager: OSIntegrationManager,
    environmentViewModel: DevEnvironmentViewModel,
    actionsDelegate: State<List<ActionModel>>,
    pluginProvidedActionsDelegate: State<List<ActionModel>>,
    i18n: I18n
) {
    EnvironmentBandwidthIndicator(environmentStateDelegate.value)
    // Caps the row at 32 units tall, and shorter content may shrink it down to zero height.
    Row(modifier = Modifier.heightIn(0.unit, 32.unit)) {
        EnvironmentStateMessage(
            environmentStateDelegate.value.environmentState,
            agentState,
            environmentStateDelegate.value.description,
            actionsDelegate.value,
            pluginProvidedActionsDelegate.value,
            osIntegrationManager,
            environmentViewModel
        )
    }
    // Copy of the warning that the message content reads
    var lowResourcesWarningCopy by remember {
        mutableStateOf<LowResourceWarning?>(environmentStateDelegate.value.lowResourcesWarning)
    }
    val lowResourcesWarning = environmentStateDelegate.value.lowResourcesWarning
    // Keyed on the warning value, so the effect runs once on first composition and again only when
    // the warning changes by equality.
    LaunchedEffect(lowResourcesWarning) {
        // Null is never written, so a warning A followed by null leaves the copy holding A.
        environmentStateDelegate.value.lowResourcesWarning?.let { lowResourcesWarningCopy = it }
    }
    // Visibility follows the live warning while the body reads the copy, so turning the message
    // off does not empty its content first.
    DynamicWarningMessage(environmentStateDelegate.value.lowResourcesWarning != null) {
        lowResourcesWarningCopy?.let { LowResourceWarningMessage(it, i18n) }
    }
    Spacer(Modifier.size(0.unit))
}
