/*
 * Renders one installed plugin as a clickable card with a context menu holding an "About" entry
 * and a disable-or-uninstall entry. A single menu object is shared by the secondary-click handler,
 * the ContextMenu host and the kebab button in the title. The subtitle shows the version text,
 * adds an update button only when an update exists, and adds a progress row while an action runs.
 * The card changes no state itself; every user intent leaves through one of the four callbacks.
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
import com.jetbrains.toolbox.ui.components.rememberCardMenu
import com.jetbrains.toolbox.ui.views.PluginIcon
import com.jetbrains.toolbox.ui.views.PluginProgress
import com.jetbrains.toolbox.ui.views.PluginTitle
import com.jetbrains.toolbox.ui.views.UpdatePluginButton
import com.jetbrains.toolbox.ui.views.disableOrUninstallAction
import com.jetbrains.toolbox.ui.views.versionText
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.decorations.onSecondaryClick

@Composable
fun InstalledPluginCard(plugin: InstalledPluginViewState, modifier: Modifier = Modifier, onUpdateRequest: () -> Unit, onUninstallRequest: () -> Unit, onOverviewRequest: () -> Unit, onOpenRequest: () -> Unit) {
    // Read once and reused for the menu labels and the version text.
    val i18n = LocalI18n.current
    // The entries are the overview item, a separator, then the disable-or-uninstall item, in that
    // order.
    val menu = rememberCardMenu(
        buildList {
            // The plugin name is filled into the translated template through the pluginName
            // placeholder.
            add(MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest))
            add(MenuSeparator())
            // Disabled whenever actionProgress is non-null, so no second action can be started
            // from the menu while one is running.
            add(MenuItem(plugin.disableOrUninstallAction.localize(i18n), isEnabled = plugin.actionProgress == null, shouldCloseOnClick = true, onClick = onUninstallRequest))
        }
    )
    // A secondary click opens the context menu, while a primary click calls onOpenRequest.
    Card(
        modifier = modifier.onSecondaryClick { menu.openContextMenu() },
        onClick = onOpenRequest
    ) {
        // Hosts the popup for the same menu object that the secondary-click handler opens.
        menu.ContextMenu()
        // When plugin.update is null, stickToRight is passed as null and no update button is
        // shown; the progress row appears only while actionProgress is non-null.
        CardContentLayout(
            picture = {
                PluginIcon(it, plugin)
            },
            title = {
                TitleScaffold(
                    stickToRight = {
                        PluginTitle(plugin)
                    },
                    makeItSexier = { _, _, _ ->
                        val menuCta = trl("Plugin actions")
                        val menuDescription = trl("{{pluginName}} plugin menu", "pluginName" to plugin.name)
                        menu.Kebab(
                            description = menuDescription,
                            cta = menuCta
                        )
                    },
                    subtitle = {
                        val update = plugin.update
                        SubtitleScaffold(
                            stickToRight = if (update == null) null else {
                                { UpdatePluginButton(plugin, update, onUpdateRequest = onUpdateRequest) }
                            },
                            makeItSexier = {
                                Text(plugin.versionText(i18n))
                            }
                        )
                        plugin.actionProgress?.let { actionProgress ->
                            SubtitleScaffold(
                                makeItSexier = {
                                    PluginProgress(actionProgress)
                                }
                            )
                        }
                    }
                )
            }
        )
    }
}
