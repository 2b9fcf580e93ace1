/*
 * Renders the Gateway plugins screen with Compose. GatewayPluginsView gets a view model from
 * PluginViewManager and collects its state. From that state it shows either an empty placeholder
 * or a scrollable area holding an installed section, a loader and an available section. Each row
 * is a LargeItem with an icon, a title, an action button, a context menu and a description that
 * adds a progress bar while an action runs. User actions travel up as lambdas: rows call
 * no-argument callbacks, the lists bind the plugin, and the view passes plugin ids to the view
 * model or navigates.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.RenderProgressFromFlow
import com.jetbrains.toolbox.ui.components.UpdateAllLink
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.onSecondaryClick
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * The four values are start, top, end and bottom. Both installed and available rows use this
 * padding, so the two lists line up.
 */
private val PluginItemPadding = PaddingValues(2.unit, 1.unit, 0.5.unit, 1.unit)

/**
 * Shown only when both lists are empty and loading has finished; see the check in
 * GatewayPluginsView.
 */
@Composable
private fun EmptyPluginsList() {
    val i18n = LocalI18n.current
    NoContent(i18n.tr("No plugins available"), modifier = Modifier.fillMaxSize())
}

/**
 * Turns each per-plugin callback into a no-argument lambda by capturing the row's plugin, so a row
 * never needs to know which plugin it reports. No collapsed state is passed here, so
 * CollapsibleColumn uses its own default.
 */
@Composable
private fun InstalledPluginsList(
    installed: List<InstalledPluginViewState>,
    updatesReadyToApply: Boolean,
    onUpdateAll: () -> Unit,
    onUpdate: (PluginViewState) -> Unit,
    onUninstall: (PluginViewState) -> Unit,
    onOverview: (PluginViewState) -> Unit,
) {
    val i18n = LocalI18n.current

    CollapsibleColumn(
        header = {
            Text(i18n.trc("Installed plugins list header title", "Installed"))
        },
        listAccessibilityLabel = i18n.tr("Installed plugins list"),
        listDecoration = {
            FastFadeInOut(updatesReadyToApply) {
                // The link fades in and out with updatesReadyToApply, so it is only visible while
                // that flag is true.
                UpdateAllLink(onClick = { onUpdateAll() })
            }
        },
    ) {
        installed.forEach { plugin ->
            InstalledPlugin(
                plugin,
                onUpdateRequest = { onUpdate(plugin) },
                onUninstallRequest = { onUninstall(plugin) },
                onOverviewRequest = { onOverview(plugin) },
            )
        }
    }
}

@Composable
private fun AvailablePluginsList(
    available: List<AvailablePluginViewState>,
    onInstall: (PluginViewState) -> Unit,
    onOverview: (PluginViewState) -> Unit,
) {
    val i18n = LocalI18n.current

    // The available list starts collapsed. The header toggle flips this flag, and the value is
    // remembered only while this list stays in composition.
    var hideAvailablePlugins by remember { mutableStateOf(true) }

    CollapsibleColumn(
        header = {
            Text(i18n.trc("Available plugins list header title", "Available"))
        },
        listAccessibilityLabel = i18n.tr("Available plugins list"),
        collapsed = hideAvailablePlugins,
        onCollapseTrigger = {
            hideAvailablePlugins = !hideAvailablePlugins
        },
    ) {
        available.forEach { plugin ->
            AvailablePlugin(
                plugin,
                onInstallRequest = { onInstall(plugin) },
                onOverviewRequest = { onOverview(plugin) },
            )
        }
    }
}

/**
 * Icons are tinted with this themed gray, which is read through current when the icon is drawn.
 */
private val PluginMaskedIconColor = ThemeColor(CrystalPalette.Grays.black60, CrystalPalette.Grays.white83)

@Composable
fun DynamicUpdatePluginButton(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // When there is no pending update, nothing is composed here and the accessory slot stays
    // without a button.
    plugin.update?.let { update ->
        UpdatePluginButton(plugin, update, modifier, onClick)
    }
}

@Composable
fun UpdatePluginButton(
    plugin: InstalledPluginViewState,
    update: MarketplacePluginUpdate,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The tooltip shows the plugin name followed by the version it would update to.
    TooltipArea(
        tooltip = "${plugin.name} ${update.version}", modifier = modifier
    ) {
        val i18n = LocalI18n.current
        // The button is disabled whenever an action is already running for this plugin, meaning
        // actionProgress is non-null.
        Button(
            text = i18n.tr("Update"),
            enabled = plugin.actionProgress == null,
            primary = true,
            onClick = onClick
        )
    }
}

@Composable
fun PluginIcon(size: Dp, plugin: PluginViewState) {
    // ColorFilter.tint uses the SrcIn blend mode by default, so the icon acts as a mask that is
    // filled with the theme gray.
    Image(
        image = plugin.icon,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(PluginMaskedIconColor.current)
    )
}

@Composable
fun PluginTitle(plugin: PluginViewState) {
    Text(text = plugin.name)
}

@Composable
fun PluginProgress(actionProgress: ActionProgress) {
    val i18n = LocalI18n.current

    // Each emission of the state flow recomposes this block, which updates both the title and the
    // progress type.
    val progress by actionProgress.state.collectAsState()
    // The clip rounds the bar's corners by half the default stroke width, giving the bar rounded
    // ends.
    val progressIndicatorModifier =
        Modifier.fillMaxWidth().clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
    SpacedColumn(spacing = 0.5.unit, modifier = Modifier.fillMaxWidth()) {
        SecondaryText(text = progress.title.localize(i18n))
        // Only a normal progress shows a determinate value
        RenderProgressFromFlow(
            if (progress.type == Progress.ProgressType.NORMAL) actionProgress.value else null,
            modifier = progressIndicatorModifier
        )
    }
}

/**
 * Stacks the description and then the optional progress content in one column.
 */
@Composable
private fun PluginDescription(
    descriptionContent: @Composable () -> Unit, progressContent: @Composable (() -> Unit)? = null,
) {
    SpacedColumn(
        spacing = 0.75.unit, modifier = Modifier.fillMaxWidth()
    ) {
        descriptionContent()
        // A null progressContent adds nothing, so rows without a running action show only their
        // description.
        progressContent?.invoke()
    }
}

/**
 * A primary click opens the provider screen for this plugin's devEnvironmentProviderId, not the
 * About screen. A secondary click opens the context menu.
 */
@Composable
fun InstalledPlugin(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit,
) {
    val navigator = LocalNavigator.current

    // This row owns the menu's expanded flag. The flag is shared with InstalledPluginMenu, so
    // either a secondary click or the menu itself can open it.
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    LargeItem(
        title = {
            PluginTitle(
                plugin
            )
        },
        modifier = modifier.onSecondaryClick { contextMenuExpandedState.value = true },
        onClick = {
            navigator.navigate(Screen.GatewayProvider(providerId = plugin.devEnvironmentProviderId))
        },
        padding = PluginItemPadding,
        icon = { size -> PluginIcon(size, plugin) },
        accessories = {
            DynamicUpdatePluginButton(plugin) {
                onUpdateRequest()
            }
            InstalledPluginMenu(plugin, contextMenuExpandedState, onUpdateRequest, onUninstallRequest, onOverviewRequest)
        },
        content = {
            InstalledPluginDescription(plugin)
        },
    )
}

@Composable
private fun InstalledPluginMenu(
    plugin: InstalledPluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    ItemMenu(
        accessibilityLabel = i18n.tr("Plugin actions"),
        groups = buildList {
            // The Update item and its separator are added only when an update exists. With an
            // update the groups are Update, separator, About, separator, Disable/Uninstall.
            // Without one they are About, separator, Disable/Uninstall.
            plugin.update?.let { update ->
                add(
                    MenuItem(
                        text = i18n.tr("Update to {{newVersion}}", "newVersion" to update.version),
                        enabled = plugin.actionProgress == null,
                        onClick = onUpdateRequest,
                    )
                )
                add(MenuSeparator())
            }
            add(
                MenuItem(
                    text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                    onClick = onOverviewRequest,
                )
            )
            add(MenuSeparator())
            // This item is marked destructive and is disabled while an action runs, like the
            // Update entries.
            add(
                MenuItem(
                    text = plugin.disableOrUninstallAction.localize(i18n),
                    enabled = plugin.actionProgress == null,
                    isDestructive = true,
                    onClick = onUninstallRequest,
                )
            )
        },
        contextMenuState = contextMenuExpandedState,
    )
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
    // progressContent is built only when actionProgress is non-null. The let passes that non-null
    // value into PluginProgress.
    PluginDescription(descriptionContent = {
        val i18n = LocalI18n.current
        Text(plugin.versionText(i18n))
    }, progressContent = plugin.actionProgress?.let {
        { PluginProgress(it) }
    })
}

/**
 * Builds the version line. For a plugin that is not bundled, with version 1.2, an update to 1.3
 * and vendor V, the result is "1.2 → 1.3 V". A bundled plugin with the same update gives the
 * translated "bundled → 1.3" and no vendor.
 */
fun InstalledPluginViewState.versionText(i18n: I18n): String = buildString {
    append(if (bundled) i18n.tr("bundled") else version.value)
    update?.let { update -> append(" → ${update.version}") }
    if (!bundled) append(" $vendor")
}

/**
 * Unlike an installed row, a primary click here opens the overview. The button label comes from
 * enableOrInstallAction.
 */
@Composable
fun AvailablePlugin(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit,
) {
    val i18n = LocalI18n.current

    val contextMenuExpandedState = remember { mutableStateOf(false) }

    LargeItem(
        title = {
            PluginTitle(
                plugin
            )
        },
        modifier = modifier.onSecondaryClick { contextMenuExpandedState.value = true },
        onClick = onOverviewRequest,
        padding = PluginItemPadding,
        icon = { size -> PluginIcon(size, plugin) },
        accessories = {
            Button(text = plugin.enableOrInstallAction.localize(i18n), enabled = plugin.actionProgress == null) {
                // The button is disabled while actionProgress is set, so a second request cannot
                // start from this button during a running action.
                onInstallRequest()
            }
            AvailablePluginMenu(plugin, contextMenuExpandedState, onOverviewRequest)
        },
        content = {
            AvailablePluginDescription(plugin)
        },
    )
}

@Composable
private fun AvailablePluginMenu(
    plugin: AvailablePluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onOverviewRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    // The menu of an available plugin offers only the About entry.
    ItemMenu(
        accessibilityLabel = i18n.tr("Plugin actions"), groups = buildList {
            add(
                MenuItem(
                    text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                    onClick = onOverviewRequest,
                )
            )
        }, contextMenuState = contextMenuExpandedState
    )
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
    // The description comes from the plugin's description object. Progress is appended the same
    // way as for installed plugins.
    PluginDescription(descriptionContent = {
        Text(plugin.description.description)
    }, progressContent = plugin.actionProgress?.let {
        { PluginProgress(it) }
    })
}

/**
 * A bundled plugin is enabled rather than installed. The text is localized later, when localize is
 * called with an I18n.
 */
val PluginViewState.enableOrInstallAction: LocalizableString
    get() = if (bundled) trl("Enable") else trl("Install")

/**
 * A bundled plugin is disabled rather than uninstalled. This label is used by the destructive menu
 * item.
 */
val PluginViewState.disableOrUninstallAction: LocalizableString
    get() = if (bundled) trl("Disable") else trl("Uninstall")

/**
 * Opens the About screen of a plugin, identified by its id and name.
 */
fun Navigator.navigateToPlugin(plugin: PluginViewState): Unit = navigate(
    Screen.GatewayAboutPlugin(plugin.id, plugin.name)
)

/**
 * Opens the provider screen of an installed plugin.
 */
fun Navigator.navigateToPluginProvider(plugin: InstalledPluginViewState): Unit = navigate(
    Screen.GatewayProvider(plugin.devEnvironmentProviderId)
)

@Composable
fun GatewayPluginsView(data: Screen.GatewayPlugins, pluginViewManager: PluginViewManager) {
    View(data) {
        val computationScope = rememberComputationScope()
        // remember is keyed on the computation scope, so pluginsList runs again only when a new
        // scope is created.
        val viewModel = remember(computationScope) {
            pluginViewManager.pluginsList(computationScope)
        }
        val viewState by viewModel.state.collectAsState()

        // The placeholder appears only when nothing is installed, nothing is available and loading
        // has finished. If loading is still running with both lists empty, the scrollable area
        // shows the loader instead.
        if (viewState.installed.isEmpty() && !viewState.isLoading && viewState.available.isEmpty()) {
            EmptyPluginsList()
        } else {
            scrollableArea {
                // The navigator is read here so the overview callbacks of both lists can open a
                // plugin's About screen.
                val navigator = LocalNavigator.current

                if (viewState.installed.isNotEmpty()) {
                    section.list {
                        // The update, uninstall and install callbacks pass only plugin.id to the
                        // view model.
                        InstalledPluginsList(
                            installed = viewState.installed,
                            updatesReadyToApply = viewState.updatesReadyToApply,
                            onUpdateAll = { viewModel.updateAll() },
                            onUpdate = { plugin -> viewModel.update(plugin.id) },
                            onUninstall = { plugin -> viewModel.uninstall(plugin.id) },
                            onOverview = { plugin -> navigator.navigateToPlugin(plugin) },
                        )
                    }
                }
                // While loading, the loader takes the place of the available section even if items
                // are already known. The installed section above stays visible.
                if (viewState.isLoading) {
                    Loader(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center)
                } else if (viewState.available.isNotEmpty()) {
                    section.list {
                        AvailablePluginsList(
                            available = viewState.available,
                            onInstall = { plugin -> viewModel.install(plugin.id) },
                            onOverview = { plugin -> navigator.navigateToPlugin(plugin) },
                        )
                    }
                }
            }
        }
    }
}
