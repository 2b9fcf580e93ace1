/*
 * Builds a remembered click handler that opens a provider's page through the action system. The
 * raw plugin ID is added to the current action context, the navigate-to-gateway-provider action is
 * looked up and presented against that context, and the handler runs it only if presentation
 * reports it as enabled.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys

/**
 * From a given [DevEnvironmentProvider], computes a callback that opens the provider page based on
 * its plugin ID, if the navigation action is enabled.
 */
@Composable
public fun rememberOpenProviderCallback(provider: DevEnvironmentProvider): () -> Unit {
    val model = LocalActionContext.current.with(UIDataKeys.pluginRawId, provider.id.rawPluginId)
    val scope = LocalActionScope.current
    // This is null when no entity or action exists for that ID, and then the handler does nothing.
    val perform: ActionPerform? =
        ActionEntity.byId(UIActions.navigateToGatewayProvider)?.action?.present(model)
    // The lambda is rebuilt only when one of these keys changes, so callers that use it as a
    // remember key stay stable.
    return remember(
        scope,
        perform,
        model,
    ) {
        {
            // A disabled presentation makes a click do nothing.
            if (perform is ActionPerform.Enabled) {
                ActionPerformer.Default.perform(perform, scope, model)
            }
        }
    }
}
