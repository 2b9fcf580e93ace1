/*
 * Renders a card for a plugin that can be installed or enabled, where clicking the card calls
 * onOverviewRequest. The subtitle area first shows the plugin's translated description, then
 * either an action button or a progress indicator. The choice depends on plugin.actionProgress:
 * null shows the button, which calls onInstallRequest, while any other value shows PluginProgress
 * in its place.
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
    onOverviewRequest: () -> Unit,
) {
    // Captured once and used both to translate the description and to localize the button label.
    val tr = LocalI18n.current
    Card(
        modifier = modifier,
        onAction = onOverviewRequest,
        actionTooltip = trl("Show details"),
        collapsed = false,
    ) {
        CardContentLayout(
            icon =  { PluginIcon(it, plugin) },
            titleScaffold = {
                TitleScaffold(
                    title = { PluginTitle(plugin) },
                    trailingAction = CardNavigationAction,
                    subtitle = {
                        SubtitleScaffold(
                            leftAction = { Text(tr.tr(plugin.description.description)) },
                        )
                        val actionProgress = plugin.actionProgress
                        if (actionProgress == null) {
                            // Shown only while no action is running; the label comes from the
                            // plugin's enable-or-install action, localized with tr.
                            SubtitleScaffold(
                                trailingAction = { Button(localize(plugin.enableOrInstallAction, tr), onClick = onInstallRequest) },
                                leftAction = {},
                            )
                        } else {
                            // actionProgress is smart-cast to non-null here, so the progress
                            // indicator replaces the button until actionProgress becomes null
                            // again.
                            SubtitleScaffold(
                                leftAction = { PluginProgress(actionProgress) },
                            )
                        }
                    }
                )
            },
        )
    }

}
