/*
 * Renders one installed plugin as a card whose actions go to the callbacks the caller passes in. A
 * single menu is built from the plugin state and serves three places: a secondary click on the
 * card opens it, the kebab button in the title shows it, and ContextMenu composes it inside the
 * card. The subtitle always shows the version text. It adds an update button when the plugin has
 * an update and a progress row while an action is running.
 */
package com.jetbrains.toolbox.ui.views.wide.plugins

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.jetbrains.toolbox.ui.views.getDisableOrUninstallAction
import com.jetbrains.toolbox.ui.views.versionText
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.decorations.onSecondaryClick

@Composable
fun InstalledPluginCard(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit,
    onOpenRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    // Item order is About, then a separator, then the destructive disable-or-uninstall entry.
    val menu = rememberCardMenu(
        buildList {
            add(
                MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name)) {
                    onOverviewRequest()
                },
            )
            add(MenuSeparator())
            // The label comes from getDisableOrUninstallAction, so it can differ by plugin. The
            // item is disabled whenever actionProgress is non-null, meaning while any plugin
            // action runs.
            add(
                MenuItem(getDisableOrUninstallAction(plugin).localize(i18n), enabled = plugin.actionProgress == null, isDestructive = true) { onUninstallRequest() },
            )
        },
    )
    // Keyed on menu, so the lambda is recreated only when rememberCardMenu returns a different
    // menu object.
    val openMenu = remember(menu) { { menu.openContextMenu() } }
    // A primary open calls onOpenRequest, and a secondary click opens the context menu.
    Card(modifier.onSecondaryClick(onOpenMenu = openMenu), onOpen = onOpenRequest) {
        menu.ContextMenu()
        CardContentLayout(
            leadingAsset = {
                PluginIcon(it, plugin)
            },
            title = {
                TitleScaffold(
                    title = { PluginTitle(plugin) },
                    actions = { _, _, _ ->
                        menu.Kebab(title = trl("Plugin actions"), description = trl("{{pluginName}} plugin menu", "pluginName" to plugin.name))
                    },
                    subtitle = {
                        SubtitleScaffold(
                            actions = plugin.update?.let { update ->
                                {
                                    // Composed only when plugin.update is non-null. Otherwise
                                    // actions is null and the subtitle has no action slot.
                                    UpdatePluginButton(plugin, update, onUpdateRequest = onUpdateRequest)
                                }
                            },
                            subtitle = {
                                Text(plugin.versionText(i18n))
                            },
                        )
                        plugin.actionProgress?.let { actionProgress ->
                            SubtitleScaffold(
                                subtitle = { PluginProgress(actionProgress) },
                            )
                        }
                    },
                )
            },
        )
    }
}
