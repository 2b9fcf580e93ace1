/*
 * Renders the Providers screen: installed gateway plugins first and, once loading ends, a list of
 * available ones that can be shown or hidden, all read from the PluginsListViewModel state flow.
 * Each row is a LargeItem with icon, title, description, an action button and an ItemMenu, and the
 * row shares one expanded flag with its menu so that a right-click opens it. User actions are
 * passed to the view model's install, update and uninstall or to the navigator. While a plugin's
 * actionProgress is non-null, its action button and install, update or uninstall items are
 * disabled and a progress bar appears under its description.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import kotlinx.coroutines.flow.sample
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Start, top, end and bottom padding (2, 1, 0.5, 1 units), used by both installed and available
 * rows so the two lists line up.
 */
private val PluginItemPadding = PaddingValues(2.unit, 1.unit, 0.5.unit, 1.unit)
/**
 * Tint for every plugin icon, drawn by PluginIcon; the ThemeColor holds two grays and `current`
 * picks the one to use.
 */
private val PluginMaskedIconColor = ThemeColor(CrystalPalette.Grays.black60, CrystalPalette.Grays.white83)

@Composable
fun GatewayPluginsView(viewModel: PluginsListViewModel) = View(
    ViewTitle(trl("Providers"))
) {
    // The column adds no padding of its own because each row brings PluginItemPadding.
    ScrollableColumn(contentPadding = PaddingValues(), content = {
        GatewayPluginsList(viewModel)
    })
}

@Composable
fun GatewayPluginsList(viewModel: PluginsListViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // collectAsState recomposes the whole list each time the view model emits a new state.
    val viewState by viewModel.state.collectAsState()
    // Starts hidden; remember keeps the choice across recompositions only while this composable
    // stays in the composition.
    var hideAvailablePlugins by remember { mutableStateOf(true) }

    VerticalZebra(1.unit) {
        SectionIsland {
            // The installed section is drawn even while loading, so installed plugins appear
            // before the available list arrives; with no installed plugins the island is empty.
            viewState.installed.forEach { plugin ->
                InstalledPlugin(
                    plugin,
                    onUpdateRequest = { viewModel.update(plugin) },
                    onUninstallRequest = { viewModel.uninstall(plugin) },
                    onOverviewRequest = { navigator.navigate(Screen.PluginOverview(plugin)) },
                )
            }
        }

        // The loader replaces only the available section, not the installed one above it.
        if (viewState.isLoading) {
            Loader(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                SecondaryText(i18n.tr("Loading…"))
            }
        } else {
            // With no available plugins there is no toggle button and no island at all.
            if (viewState.available.isNotEmpty()) {
                SectionIsland {
                    // The label names what the click will do, so it reads "Show available" while
                    // the list is hidden.
                    Button(
                        if (hideAvailablePlugins) i18n.tr("Show available") else i18n.tr("Hide available"),
                        onClick = { hideAvailablePlugins = !hideAvailablePlugins },
                    )

                    if (!hideAvailablePlugins) {
                        viewState.available.forEach { plugin ->
                            AvailablePlugin(
                                plugin,
                                onInstallRequest = { viewModel.install(plugin) },
                                onOverviewRequest = { navigator.navigate(Screen.PluginOverview(plugin)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing when plugin.update is null; otherwise the tooltip shows the plugin name with the
 * new version, and the button is disabled while another action on the plugin runs.
 */
@Composable
fun DynamicUpdatePluginButton(
    plugin: InstalledPluginViewState,
    modifier: Modifier? = Modifier,
    onClick: () -> Unit
) {
    val i18n = LocalI18n.current

    plugin.update?.let { update ->
        TooltipArea(
            tooltip = "${plugin.name} ${update.version}",
            modifier = modifier
        ) {
            Button(
                i18n.tr("Update"),
                enabled = plugin.actionProgress == null,
                primary = true,
                onClick = onClick,
            )
        }
    }
}

@Composable
private fun PluginIcon(
    size: Dp,
    plugin: PluginViewState,
) {
    // The tint replaces the icon's own colours, so every icon is drawn in the single theme gray.
    Image(
        plugin.icon,
        modifier = Modifier.size(size),
        colorFilter = ColorFilter.tint(PluginMaskedIconColor.current)
    )
}

@Composable
private fun PluginTitle(plugin: PluginViewState) {
    Text(plugin.name)
}

@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
    // Selects unsampled progress updates below, so a testing environment sees every value at once.
    val isInDesignMode = LocalTestingEnvironment.current
    val i18n = LocalI18n.current
    // Holds the title and the progress type; a change recomposes the label and can switch between
    // a determinate and an indeterminate bar.
    val state by actionProgress.state.collectAsState()
    // Inside `with`, the bare `clip` call extends the full-width modifier, so indicatorModifier is
    // fillMaxWidth().clip(...).
    with(Modifier.fillMaxWidth()) {
        // Corner radius is half the stroke width, so the bar ends are rounded into semicircles; a
        // 4 dp stroke gets 2 dp corners.
        val indicatorModifier = clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
        VerticalZebra(0.5.unit, Modifier.fillMaxWidth()) {
            SecondaryText(
                text = state.title.localize(i18n)
            )

            // NORMAL progress has a known value and gets a determinate bar; any other type falls
            // through to the indeterminate bar.
            if (state.type == Progress.ProgressType.NORMAL) {
                // Outside the testing environment, progress updates are sampled every 100 ms
                val progressValue by (if (isInDesignMode) {
                    actionProgress.value
                } else {
                    // Both branches start from the flow's current value, so the bar has a value in
                    // the first frame before any emission arrives.
                    actionProgress.value.sample(100)
                }).collectAsState(actionProgress.value.value)

                // Created once with the first value and not keyed, so it survives recomposition;
                // only the LaunchedEffect below moves it.
                val animatedProgress = remember { Animatable(progressValue) }

                // The tooltip shows the sampled target value, while the bar draws the animated
                // value that is still catching up.
                ProgressTooltip(progressValue) { LinearProgressIndicator(animatedProgress.value, indicatorModifier) }

                // Keyed on the value, so a new value cancels any running animation and starts a
                // new one toward it, e.g. from 0.2 to 0.5.
                LaunchedEffect(progressValue) {
                    animatedProgress.animateTo(progressValue)
                }
            } else {
                LinearProgressIndicator(indicatorModifier)
            }
        }
    }
}

@Composable
private fun PluginDescription(
    descriptionContent: @Composable () -> Unit,
    progressContent: (@Composable () -> Unit)? = null,
) {
    VerticalZebra(0.75.unit, Modifier.fillMaxWidth()) {
        descriptionContent()
        // The progress slot is filled only when the caller passed a lambda, which it does only
        // while an action is running.
        progressContent?.invoke()
    }
}

@Composable
private fun InstalledPlugin(
    plugin: InstalledPluginViewState,
    modifier: Modifier = Modifier,
    onUpdateRequest: () -> Unit,
    onUninstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The same state object goes to the row's right-click handler and to the menu, so either one
    // can open the menu.
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    // Clicking an installed row opens that plugin's provider screen by devEnvironmentProviderId;
    // available rows open the overview instead.
    LargeItem(
        title = { PluginTitle(plugin) },
        modifier = modifier
            .onRightClick { contextMenuExpandedState.value = true },
        onClick = { navigator.navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId)) },
        contentPadding = PluginItemPadding,
        icon = { PluginIcon(it, plugin) },
        button = {
            DynamicUpdatePluginButton(plugin, onClick = onUpdateRequest)

            InstalledPluginMenu(plugin, contextMenuExpandedState, onUpdateRequest, onUninstallRequest, onOverviewRequest)
        },
        additionalContent = { InstalledPluginDescription(plugin) }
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
        expandedState = contextMenuExpandedState,
        menuItems = buildList {
            // The update item and its separator are added only when an update exists, so the menu
            // otherwise starts with "About".
            plugin.update?.let { update ->
                add(MenuItem(
                    i18n.tr("Update to {{newVersion}}", "newVersion" to update.version),
                    enabled = plugin.actionProgress == null,
                    onClick = onUpdateRequest
                ))
                add(MenuSeparator())
            }

            add(MenuItem(
                i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                onClick = onOverviewRequest
            ))

            // Bundled plugins get "Disable" and others "Uninstall", but both call
            // onUninstallRequest.
            add(
                MenuItem(
                    text = getDisableOrUninstallAction(plugin).localize(i18n),
                    enabled = plugin.actionProgress == null,
                    onClick = onUninstallRequest
                )
            )
        },
        title = i18n.tr("Plugin actions")
    ) { tooltip ->
        MoreIcon(
            tooltip,
            i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name)
        )
    }
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
    val i18n = LocalI18n.current
    // The second argument is a progress lambda only when actionProgress is non-null; otherwise it
    // is null and no bar is drawn.
    PluginDescription({
        // Builds the line step by step: a non-bundled 1.2 with update 1.3 from vendor V gives "1.2
        // → 1.3 V", while a bundled plugin with the same update gives "bundled → 1.3" with no
        // vendor.
        var version = if (plugin.bundled) i18n.tr("bundled") else plugin.version.value

        plugin.update?.version?.let {
            version += " → $it"
        }

        if (!plugin.bundled) {
            version += " ${plugin.vendor}"
        }

        Text(version)
    }, plugin.actionProgress?.let { actionProgress -> { PluginProgress(actionProgress) } })
}

@Composable
private fun AvailablePlugin(
    plugin: AvailablePluginViewState,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onOverviewRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    LargeItem(
        title = { PluginTitle(plugin) },
        modifier = modifier
            .onRightClick { contextMenuExpandedState.value = true },
        onClick = onOverviewRequest,
        contentPadding = PluginItemPadding,
        icon = { PluginIcon(it, plugin) },
        button = {
            Button(
                getEnableOrInstallAction(plugin).localize(i18n),
                enabled = plugin.actionProgress == null,
                onClick = onInstallRequest,
            )

            AvailablePluginMenu(plugin, contextMenuExpandedState, onOverviewRequest)
        },
        additionalContent = { AvailablePluginDescription(plugin) }
    )
}

@Composable
private fun AvailablePluginMenu(
    plugin: AvailablePluginViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onOverviewRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    ItemMenu(
        expandedState = contextMenuExpandedState,
        menuItems = buildList {
            add(MenuItem(
                i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
                onClick = onOverviewRequest
            ))
        },
        title = i18n.tr("Plugin actions")
    ) { tooltip ->
        MoreIcon(
            tooltip,
            i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name)
        )
    }
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
    val i18n = LocalI18n.current
    PluginDescription({
        // The description text itself is passed to tr as the translation key.
        Text(i18n.tr(plugin.description.description))
    }, plugin.actionProgress?.let { actionProgress -> { PluginProgress(actionProgress) } })
}

/**
 * Bundled plugins are offered "Enable" and others "Install"; both labels lead to onInstallRequest.
 */
private fun getEnableOrInstallAction(plugin: PluginViewState): LocalizableString = when {
    plugin.bundled -> trl("Enable")
    else -> trl("Install")
}

/**
 * Mirrors getEnableOrInstallAction for the removal side, choosing the label from `bundled` alone.
 */
private fun getDisableOrUninstallAction(plugin: PluginViewState): LocalizableString = when {
    plugin.bundled -> trl("Disable")
    else -> trl("Uninstall")
}
