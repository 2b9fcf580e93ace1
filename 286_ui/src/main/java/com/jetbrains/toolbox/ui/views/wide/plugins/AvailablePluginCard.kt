/*
 * Renders a clickable card for a plugin that can be installed, showing its icon, title and
 * translated description. Clicking the card calls onOverviewRequest, and the last row shows either
 * an enable-or-install button that calls onInstallRequest or the progress of an action already
 * under way.
 */
package com.jetbrains.toolbox.ui.views.wide.plugins

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Card
import com.jetbrains.toolbox.ui.components.CardContentLayout
import com.jetbrains.toolbox.ui.components.SubtitleScaffold
import com.jetbrains.toolbox.ui.components.TitleScaffold
import com.jetbrains.toolbox.ui.components.CardNavigationAction
import com.jetbrains.toolbox.ui.views.PluginIcon
import com.jetbrains.toolbox.ui.views.PluginProgress
import com.jetbrains.toolbox.ui.views.PluginTitle
import com.jetbrains.toolbox.ui.views.enableOrInstallAction
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import org.jetbrains.crystal.Button

@Composable
fun AvailablePluginCard(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current

    // The content description labels the card's click action for accessibility services.
    Card(
        onClick = onOverviewRequest,
        modifier = modifier,
        contentDescription = trl("Show details")
    ) {
        CardContentLayout(
            leadingContent = { size ->
                PluginIcon(size, plugin)
            }
        ) {
            TitleScaffold({ PluginTitle(plugin) }, CardNavigationAction) {
                SubtitleScaffold { Text(i18n.tr(plugin.description.description)) }
                // Read once, so the null check and the progress view use the same value.
                val actionProgress = plugin.actionProgress
                // With no action running, the button is offered; otherwise the progress view
                // replaces it, so this card offers no second request while one is running.
                if (actionProgress == null) {
                    // The empty content lambda fills only the action slot, so this row holds just
                    // the button.
                    SubtitleScaffold(action = {
                        Button(plugin.enableOrInstallAction.localize(i18n), onClick = onInstallRequest)
                    }) {}
                } else {
                    SubtitleScaffold {
                        PluginProgress(actionProgress)
                    }
                }
            }
        }
    }
}
