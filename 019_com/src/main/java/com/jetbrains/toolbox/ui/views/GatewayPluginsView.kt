/*
 * Renders the plugins screen from the state flow of a PluginsListViewModel. Installed plugins
 * appear in one section, and available plugins appear in a collapsible section that starts closed.
 * A loader or an empty-list message can replace that content. Each row is a LargeItem with a
 * button, a right-click menu and a "more" menu, and all of them forward to view-model callbacks
 * that GatewayPluginsList binds per plugin. While a plugin's actionProgress is non-null, its
 * action buttons and menu entries are disabled and a progress bar is driven from that progress
 * object's own flows. Bundled plugins get Enable/Disable labels instead of Install/Uninstall.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel

import kotlinx.coroutines.flow.sample

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Start 2 units, top 1, end 0.5, bottom 1. Installed and available rows share this padding so both
 * lists line up.
 */
private val PluginItemPadding = PaddingValues(2.unit, 1.unit, 0.5.unit, 1.unit)

@Composable
fun GatewayPluginsView(viewModel: PluginsListViewModel) {
    View(viewTitle = ViewTitle(trl("Plugins"))) {
        ScrollableColumn(
            contentPadding = PaddingValues(),
            content = { GatewayPluginsList(viewModel) }
        )
    }
}

@Composable
fun GatewayPluginsList(viewModel: PluginsListViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Each new state emitted by the view model recomposes the whole list.
    val viewState by viewModel.state.collectAsState()

    // Stays true until the user expands the section, so the available list starts hidden. It lives
    // only as long as this composition.
    var hideAvailablePlugins by remember { mutableStateOf(true) }

    // The message needs both lists empty and no load in progress, so nothing is shown here while
    // the first load runs.
    if (viewState.installed.isEmpty() && !viewState.isLoading && viewState.available.isEmpty()) {
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            Row(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterVertically) {
                SecondaryText(LocalI18n.current.tr("No plugins available"))
            }
        }
    }

    if (viewState.installed.isNotEmpty()) {
        VerticalZebra(1.unit) {
            SectionIsland {
                // Each callback captures its own plugin, so a click always acts on the row it came
                // from.
                viewState.installed.forEach { plugin ->
                    InstalledPlugin(
                        plugin,
                        onUpdateRequest = { viewModel.update(plugin) },
                        onUninstallRequest = { viewModel.uninstall(plugin) },
                        onOverviewRequest = { viewModel.openOverview(plugin, navigator) }
                    )
                }
            }
        }

        // While loading, the loader takes the place of the available section instead of showing
        // both.
        if (viewState.isLoading) {
            Loader(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                SecondaryText(i18n.tr("Loading…"))
            }
        } else if (viewState.available.isNotEmpty()) {
            SectionIsland {
                // The collapsed-change handler ignores the value it receives and simply flips the
                // remembered flag.
                CollapsibleColumn(
                    { SecondaryText(i18n.tr("Available")) },
                    contentDescription = i18n.tr("Available plugins list"),
                    collapsed = hideAvailablePlugins,
                    onCollapsedChange = { hideAvailablePlugins = !hideAvailablePlugins },
                    content = {
                        viewState.available.forEach { plugin ->
                            AvailablePlugin(
                                plugin,
                                onInstallRequest = { viewModel.install(plugin) },
                                onOverviewRequest = { viewModel.openOverview(plugin, navigator) }
                            )
                        }
                    }
                )
            }
        }
    }
}

@Composable
fun DynamicUpdatePluginButton(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val i18n = LocalI18n.current
    // Without a pending update the button is not composed at all and takes no space in the actions
    // area.
    plugin.update?.let {
        TooltipArea(
            tooltip = "${plugin.name} ${it.version}",
            modifier = modifier
        ) {
            // Disabled while any action runs on this plugin, so a second update cannot be started
            // on top of it.
            Button(
                text = i18n.tr("Update"),
                enabled = plugin.actionProgress == null,
                primary = true,
                onClick = onClick,
            )
        }
    }
}

/**
 * The tint follows the current theme: dark grey on light themes, near-white on dark themes.
 */
private val PluginMaskedIconColor = ThemeColor(
    lightColor = CrystalPalette.Grays.black60,
    darkColor = CrystalPalette.Grays.white83,
)

@Composable
private fun PluginIcon(size: Dp, plugin: PluginViewState) {
    // The tint filter recolours the whole bitmap with the theme colour and keeps its alpha, so
    // icons read as monochrome masks.
    Image(
        bitmap = plugin.icon,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(PluginMaskedIconColor.current)
    )
}

@Composable
private fun PluginTitle(plugin: PluginViewState) {
    Text(text = plugin.name)
}

@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
    val testOnly = LocalTestingEnvironment.current
    val i18n = LocalI18n.current
    // The state supplies the localizable title and the progress type, which decides between a
    // determinate and an indeterminate bar.
    val state by actionProgress.state.collectAsState()
    // The corner radius is half the stroke width, which gives the bar fully rounded ends.
    val progressIndicatorModifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))

    VerticalZebra(0.5.unit, Modifier.fillMaxWidth()) {
        SecondaryText(localize(state.title, i18n))

        when (state.type) {
            Progress.ProgressType.NORMAL -> {
                // Outside of tests, progress updates are throttled to one per 100 ms
                val progressValue by actionProgress.value.let { if (testOnly) it else it.sample(100) }
                    .collectAsState(actionProgress.value.value)
                // Created once with the first value. Later values reach it only through the
                // LaunchedEffect below.
                val animatedProgress = remember { Animatable(progressValue) }

                // The tooltip shows the latest target, while the bar shows the animated value. For
                // example, after a jump from 0.2 to 0.5 the tooltip reads 0.5 at once and the bar
                // glides there.
                ProgressTooltip(progressValue) {
                    LinearProgressIndicator(animatedProgress.value, progressIndicatorModifier)
                }

                // Keyed on the value, so each new sample cancels the running animation and
                // restarts it toward the new target.
                LaunchedEffect(progressValue) {
                    animatedProgress.animateTo(progressValue)
                }
            }

            else -> {
                // Any non-NORMAL type gets an indeterminate bar with no value.
                LinearProgressIndicator(progressIndicatorModifier)
            }
        }
    }
}

@Composable
private fun PluginDescription(
    descriptionContent: @Composable () -> Unit,
    progressContent: (@Composable () -> Unit)? = null
) {
    VerticalZebra(0.75.unit, Modifier.fillMaxWidth()) {
        descriptionContent()
        // A null progress slot leaves only the description in the column.
        progressContent?.invoke()
    }
}

@Composable
internal fun InstalledPlugin(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    // Right-click sets this flag, and the same state goes to the item menu, so the More icon and a
    // right-click open one shared menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val contextMenuModifier = modifier.onRightClick {
        contextMenuExpandedState.value = true
    }

    // Clicking an installed row opens its provider screen. The overview is reached only through
    // the menu.
    LargeItem(
        title = { PluginTitle(plugin) },
        modifier = contextMenuModifier,
        onClick = {
            navigator.navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId))
        },
        contentPadding = PluginItemPadding,
        logo = { PluginIcon(it, plugin) },
        actions = {
            DynamicUpdatePluginButton(plugin, onClick = onUpdateRequest)
            InstalledPluginMenu(plugin, contextMenuExpandedState, onUpdateRequest, onUninstallRequest, onOverviewRequest)
        },
        description = { InstalledPluginDescription(plugin) }
    )
}

@Composable
private fun InstalledPluginMenu(
    plugin: InstalledPluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current

    // The update entry and its separator exist only when an update is known. Update and uninstall
    // entries are disabled while an action runs, but About stays enabled.
    val menuItems = buildList {
        plugin.update?.let {
            add(
                MenuItem(
                    i18n.tr("Update to {{newVersion}}", "newVersion" to it.version),
                    plugin.actionProgress == null,
                    onClick = onUpdateRequest
                )
            )
            add(MenuSeparator())
        }

        add(MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest))
        add(
            MenuItem(
                localize(getDisableOrUninstallAction(plugin), i18n),
                plugin.actionProgress == null,
                onClick = onUninstallRequest
            )
        )
    }

    ItemMenu(
        expanded = contextMenuExpandedState,
        tooltip = i18n.tr("Plugin actions"),
        menuItems = menuItems,
    ) { tooltip ->
        MoreIcon(
            tooltip,
            contentDescription = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name)
        )
    }
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
    // The text is built in two steps: the current version (or "bundled"), plus an arrow to the
    // update version, and then the vendor for non-bundled plugins only. Example: version 1.2,
    // update 1.3, vendor V gives "1.2 → 1.3 V". A bundled plugin with the same update gives
    // "bundled → 1.3".
    val versionText =
        (if (plugin.bundled) LocalI18n.current.tr("bundled") else plugin.version.value).let { currentVersionText ->
            plugin.update?.version?.let {
                "$currentVersionText → $it"
            } ?: currentVersionText
        }.let { updatableVersionText ->
            if (plugin.bundled) updatableVersionText else "$updatableVersionText ${plugin.vendor}"
        }

    PluginDescription(
        descriptionContent = { Text(versionText) },
        progressContent = plugin.actionProgress?.let { { PluginProgress(it) } }
    )
}

@Composable
internal fun AvailablePlugin(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current

    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val contextMenuModifier = modifier.onRightClick {
        contextMenuExpandedState.value = true
    }

    LargeItem(
        title = { PluginTitle(plugin) },
        modifier = contextMenuModifier,
        onClick = onOverviewRequest,
        contentPadding = PluginItemPadding,
        logo = { PluginIcon(it, plugin) },
        actions = {
            Button(
                text = localize(getEnableOrInstallAction(plugin), i18n),
                enabled = plugin.actionProgress == null,
                onClick = onInstallRequest,
            )
            AvailablePluginMenu(plugin, contextMenuExpandedState, onOverviewRequest)
        },
        description = { AvailablePluginDescription(plugin) }
    )
}

@Composable
private fun AvailablePluginMenu(
    plugin: AvailablePluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onOverviewRequest: () -> Unit
) {
    val i18n = LocalI18n.current

    // Available plugins offer only the About entry. Install is reachable through the row's button
    // instead.
    val menuItems = buildList {
        add(MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest))
    }

    ItemMenu(
        expanded = contextMenuExpandedState,
        tooltip = i18n.tr("Plugin actions"),
        menuItems = menuItems,
    ) { tooltip ->
        MoreIcon(
            tooltip,
            contentDescription = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name)
        )
    }
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
    val i18n = LocalI18n.current
    PluginDescription(
        descriptionContent = { Text(i18n.tr(plugin.description.description)) },
        progressContent = plugin.actionProgress?.let { { PluginProgress(it) } }
    )
}

/**
 * Bundled plugins get "Enable", every other plugin gets "Install". The string stays unresolved
 * until localize is called.
 */
private fun getEnableOrInstallAction(plugin: PluginViewState): LocalizableString =
    if (plugin.bundled) trl("Enable") else trl("Install")

/**
 * Mirrors the rule above for removal: bundled plugins show "Disable" and others show "Uninstall".
 */
private fun getDisableOrUninstallAction(plugin: PluginViewState): LocalizableString =
    if (plugin.bundled) trl("Disable") else trl("Uninstall")
