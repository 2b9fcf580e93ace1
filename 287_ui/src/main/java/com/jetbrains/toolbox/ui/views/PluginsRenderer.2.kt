/*
 * Renders the Gateway plugins screen, with installed plugins above available ones, all driven by
 * the state flow of a PluginsListViewModel. GatewayPluginsView creates the view model for its
 * computation scope and collects its PluginsListViewState. It passes each list to row composables,
 * which send user actions back to the view model by plugin id or to the navigator. Each row shares
 * one remembered MutableState with its menu, so a secondary click opens the same menu as the
 * actions area. While a plugin has an actionProgress, its buttons and risky menu items are
 * disabled and the progress is shown under its description.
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
import androidx.compose.runtime.State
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
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.components.RenderProgressFromFlow
import com.jetbrains.toolbox.ui.components.UpdateAllLink
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import com.jetbrains.toolbox.viewmodel.PluginViewState
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.PluginsListViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Image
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

@Composable
fun GatewayPluginsView(data: Screen.GatewayPlugins, pluginViewManager: PluginViewManager) {
  View(data) {
    val scope = rememberComputationScope()
    // Keyed on scope, so the view model is rebuilt only when the scope changes, not on every
    // recomposition, which would drop its state and start new loads.
    val listViewModel: PluginsListViewModel = remember(scope) { pluginViewManager.pluginsList(scope) }
    // Delegating through collectAsState makes every new state emitted by the view model recompose
    // this view.
    val viewModel: PluginsListViewState by listViewModel.state.collectAsState()

    // The placeholder appears only when loading has finished and both lists are empty. While
    // loading with nothing installed, the scroll area with the loader is shown instead.
    if (viewModel.installed.isEmpty() && !viewModel.isLoading && viewModel.available.isEmpty()) {
      EmptyPluginsList()
    }
    else {
      scrollableArea {
        // The navigator is read here in composable scope because the click lambdas below are not
        // composable and cannot read a CompositionLocal.
        val navigator = LocalNavigator.current
        if (viewModel.installed.isNotEmpty()) {
          section.list {
            InstalledPluginsList(
              viewModel.installed, viewModel.updatesReadyToApply,
              onUpdateAll = { listViewModel.updateAll() },
              onUpdate = { listViewModel.update(it.id) },
              onUninstall = { listViewModel.uninstall(it.id) },
              onOverview = { navigator.navigateToPlugin(it) })
          }
        }

        // While loading, the loader takes the place of the available list, but the installed
        // section above it stays visible.
        if (viewModel.isLoading) {
          org.jetbrains.crystal.Loader(modifier = Modifier.fillMaxWidth(),
                                       horizontalArrangement = Arrangement.Center) { }
        }
        else if (viewModel.available.isNotEmpty()) {
          section.list {
            AvailablePluginsList(
              viewModel.available,
              onInstall = { listViewModel.install(it.id) },
              onOverview = { navigator.navigateToPlugin(it) })
          }
        }
      }
    }
  }
}

@Composable
private fun EmptyPluginsList() {
  val i18n = LocalI18n.current
  NoContent(modifier = Modifier.fillMaxSize(), title = i18n.tr("No plugins available"))
}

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
    header = { Text(i18n.trc("Installed plugins list header title", "Installed")) },
    title = i18n.tr("Installed plugins list"),
    collapsible = false,
    trailing = {
      FastFadeInOut(visible = updatesReadyToApply) {
        // The link fades in only while updatesReadyToApply is true. It calls the view model's
        // updateAll, not the per-plugin update.
        UpdateAllLink(onAction = { onUpdateAll() })
      }
    }
  ) {
    installed.forEach { plugin ->
      InstalledPlugin(
        plugin = plugin,
        onUpdateRequest = { onUpdate(plugin) },
        onUninstallRequest = { onUninstall(plugin) },
        onOverviewRequest = { onOverview(plugin) })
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

  // Remembered without a key, so it keeps its value across recompositions and resets only when
  // this list leaves composition. It starts true and flips on each onExpandedChange callback
  // instead of taking the value the callback reports.
  var hideAvailablePlugins: Boolean by remember { mutableStateOf(true) }
  CollapsibleColumn(
    header = { Text(i18n.trc("Available plugins list header title", "Available")) },
    title = i18n.tr("Available plugins list"),
    expandedByDefault = hideAvailablePlugins,
    onExpandedChange = { hideAvailablePlugins = !hideAvailablePlugins }
  ) {
    available.forEach { plugin ->
      AvailablePlugin(
        plugin = plugin,
        onInstallRequest = { onInstall(plugin) },
        onOverviewRequest = { onOverview(plugin) })
    }
  }
}

@Composable
fun DynamicUpdatePluginButton(
  plugin: InstalledPluginViewState,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  // Renders nothing when the plugin has no pending update, so the actions area holds only the
  // menu.
  plugin.update?.let {
    UpdatePluginButton(plugin, it, modifier, onClick)
  }
}

@Composable
fun UpdatePluginButton(
  plugin: InstalledPluginViewState,
  update: MarketplacePluginUpdate,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
) {
  // The tooltip joins the plugin name and the target version, for example "Foo 1.3".
  TooltipArea(tooltip = "${plugin.name} ${update.version}", modifier = modifier) {
    val i18n = LocalI18n.current
    // The button is disabled while any action for this plugin is in progress, so a second update
    // cannot start on top of a running one.
    Button(
      text = i18n.tr("Update"),
      enabled = plugin.actionProgress == null,
      highlighted = true,
      onClick = onClick
    )
  }
}

@Composable
fun PluginIcon(size: Dp, plugin: PluginViewState) {
  // The icon is tinted with a theme-dependent color, so it follows the light or dark palette.
  Image(modifier = Modifier.size(size), icon = plugin.icon, colorFilter = ColorFilter.tint(PluginMaskedIconColor.current))
}

@Composable
fun PluginTitle(plugin: PluginViewState) {
  Text(text = plugin.name)
}

@Composable
fun PluginProgress(actionProgress: ActionProgress) {
  val i18n = LocalI18n.current
  // Collected as state, so the title and progress type recompose on each change of the action's
  // progress.
  val progressState: State<ProgressState> = actionProgress.state.collectAsState()
  val progressIndicatorModifier = Modifier
    .fillMaxWidth()
    .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))

  SpacedColumn(spacing = 0.5.unit, modifier = Modifier.fillMaxWidth()) {
    SecondaryText(text = progressState.value.title.localize(i18n))
    // The numeric value is passed only for the NORMAL progress type. Every other type passes null
    // in its place.
    RenderProgressFromFlow(progress = if (progressState.value.type == Progress.ProgressType.NORMAL) actionProgress.value else null,
                           modifier = progressIndicatorModifier)
  }
}

@Composable
private fun PluginDescription(
  descriptionContent: @Composable () -> Unit,
  progressContent: (@Composable () -> Unit)? = null,
) {
  SpacedColumn(spacing = 0.75.unit, modifier = Modifier.fillMaxWidth()) {
    descriptionContent()
    // The progress slot is optional and adds nothing to the column when null.
    progressContent?.invoke()
  }
}

@Composable
fun InstalledPlugin(
  plugin: InstalledPluginViewState,
  modifier: Modifier = Modifier,
  onUpdateRequest: () -> Unit,
  onUninstallRequest: () -> Unit,
  onOverviewRequest: () -> Unit,
) {
  val navigator = LocalNavigator.current
  // Both onSecondaryClick and InstalledPluginMenu use this state. A secondary click sets it to
  // true to open the menu.
  val contextMenuExpandedState: MutableState<Boolean> = remember { mutableStateOf(false) }

  LargeItem(
    modifier = modifier.onSecondaryClick { contextMenuExpandedState.value = true },
    title = { PluginTitle(plugin) },
    actions = {
      DynamicUpdatePluginButton(plugin = plugin, onClick = onUpdateRequest)
      InstalledPluginMenu(plugin, contextMenuExpandedState, onUpdateRequest, onUninstallRequest, onOverviewRequest)
    },
    padding = PluginItemPadding,
    icon = { PluginIcon(it, plugin) },
    onClick = { navigator.navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId)) },
    description = { InstalledPluginDescription(plugin) })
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
  val menuItems: List<org.jetbrains.crystal.MenuEntry> = buildList {
    // The Update entry and its separator are added only when an update exists. That gives either
    // Update, separator, About, separator, uninstall, or just About, separator, uninstall.
    plugin.update?.let { update ->
      add(
        MenuItem(
          text = i18n.tr("Update to {{newVersion}}", "newVersion" to update.version),
          enabled = plugin.actionProgress == null,
          onClick = onUpdateRequest
        )
      )
      add(MenuSeparator())
    }

    add(
      MenuItem(
        text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
        onClick = onOverviewRequest
      )
    )
    add(MenuSeparator())
    add(
      MenuItem(
        text = plugin.disableOrUninstallAction.localize(i18n),
        enabled = plugin.actionProgress == null,
        isDanger = true,
        onClick = onUninstallRequest
      )
    )
  }

  ItemMenu(
    menuTitle = i18n.tr("Plugin actions"),
    menu = menuItems,
    shouldExpandState = contextMenuExpandedState,
    onExpandStateChange = { _, _ -> }
  )
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
  PluginDescription(
    descriptionContent = { Text(text = plugin.versionText(LocalI18n.current)) },
    progressContent = plugin.actionProgress?.let { progress -> { PluginProgress(progress) } })
}

/**
 * Builds the version line. For example, a non-bundled plugin at 1.2 with update 1.3 from vendor
 * "Acme" gives "1.2 → 1.3 Acme", and a bundled plugin with no update gives just the translated
 * "bundled". For bundled plugins the vendor is never appended.
 */
fun InstalledPluginViewState.versionText(i18n: I18n): String {
  var installed = if (bundled) {
    i18n.tr("bundled")
  }
  else {
    version.value
  }
  // Appended to both the bundled label and the plain version, so a bundled plugin with an update
  // reads "bundled → 1.3".
  update?.let { update -> installed += " \u2192 ${update.version}" }

  return if (bundled) {
    installed
  }
  else {
    "$installed $vendor"
  }
}

@Composable
fun AvailablePlugin(
  plugin: AvailablePluginViewState,
  modifier: Modifier = Modifier,
  onInstallRequest: () -> Unit,
  onOverviewRequest: () -> Unit,
) {
  val i18n = LocalI18n.current
  val contextMenuExpandedState: MutableState<Boolean> = remember { mutableStateOf(false) }

  LargeItem(
    modifier = modifier.onSecondaryClick { contextMenuExpandedState.value = true },
    title = { PluginTitle(plugin) },
    actions = {
      Button(
        text = plugin.enableOrInstallAction.localize(i18n),
        enabled = plugin.actionProgress == null,
        onClick = onInstallRequest
      )

      AvailablePluginMenu(plugin, contextMenuExpandedState, onOverviewRequest)
    },
    padding = PluginItemPadding,
    icon = { PluginIcon(it, plugin) },
    onClick = onOverviewRequest,
    description = { AvailablePluginDescription(plugin) })
}

@Composable
private fun AvailablePluginMenu(
  plugin: AvailablePluginViewState,
  contextMenuExpandedState: MutableState<Boolean>,
  onOverviewRequest: () -> Unit,
) {
  val i18n = LocalI18n.current
  // This menu holds only the About entry, with no separators, because available plugins have no
  // update or uninstall actions.
  val menuItems: List<org.jetbrains.crystal.MenuEntry> = buildList {
    add(
      MenuItem(
        text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name),
        onClick = onOverviewRequest
      )
    )
  }
  ItemMenu(
    menuTitle = i18n.tr("Plugin actions"),
    menu = menuItems,
    shouldExpandState = contextMenuExpandedState,
    onExpandStateChange = { _, _ -> }
  )
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
  val i18n = LocalI18n.current
  PluginDescription(
    descriptionContent = { Text(text = plugin.description.description) },
    progressContent = plugin.actionProgress?.let { progress -> { PluginProgress(progress) } },
  )
}

/**
 * trl yields a LocalizableString that callers localize later with the current I18n. Bundled
 * plugins are enabled rather than installed.
 */
val PluginViewState.enableOrInstallAction: LocalizableString
  get() = if (bundled) trl("Enable") else trl("Install")

/**
 * This mirrors enableOrInstallAction: bundled plugins are disabled rather than uninstalled.
 */
val PluginViewState.disableOrUninstallAction: LocalizableString
  get() = if (bundled) trl("Disable") else trl("Uninstall")

/**
 * The leading inset is four times the trailing one, which gives the icon more room than the
 * actions on the right.
 */
private val PluginItemPadding: PaddingValues = PaddingValues(start = 2.unit, top = 1.unit, end = 0.5.unit, bottom = 1.unit)

/**
 * The value is read through .current in PluginIcon, which selects the light or dark gray for the
 * active theme.
 */
private val PluginMaskedIconColor: ThemeColor = ThemeColor(
  light = CrystalPalette.Grays.black60,
  dark = CrystalPalette.Grays.white83
)

/**
 * The about screen is identified by plugin id, and the name is passed along with it.
 */
fun Navigator.navigateToPlugin(plugin: PluginViewState) {
  navigate(Screen.GatewayAboutPlugin(plugin.id, plugin.name))
}

/**
 * This goes to the same destination as clicking an installed plugin row, keyed by the plugin's
 * devEnvironmentProviderId.
 */
fun Navigator.navigateToPluginProvider(plugin: InstalledPluginViewState) {
  navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId))
}
