/*
 * Renders the providers screen: installed plugins always, plus a collapsible list of available
 * plugins when there are any, all read from the view model's state flow. GatewayPluginsView wraps
 * GatewayPluginsList, which builds one LargeItem row per plugin through InstalledPlugin or
 * AvailablePlugin. Each row has an action button, a menu that a secondary click also opens, and a
 * description that gains a progress bar while an action runs. User actions go back only as calls
 * on PluginsListViewModel (update, disableOrUninstall, enableOrInstall) or as navigator calls, and
 * the view redraws when the state flow emits.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress.ProgressType
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromData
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
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun GatewayPluginsView(viewModel: PluginsListViewModel) {
  // The island gets empty content padding, so the spacing comes from each row's PluginItemPadding.
  View(title = ViewTitle(trl("Providers"))) {
    Island(contentPadding = PaddingValues()) { GatewayPluginsList(viewModel) }
  }
}

@Composable
fun GatewayPluginsList(viewModel: PluginsListViewModel) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Collecting the state flow makes this list recompose on every new view state, so both sections
  // always show the latest installed and available lists.
  val viewState by viewModel.state.collectAsState()
  // Starts true, so the available section is collapsed at first. Because it is remembered here, it
  // keeps its value while the available section is hidden.
  var hideAvailablePlugins by remember { mutableStateOf(true) }

  VerticalZebra(spacing = 1.5.unit) {
    // The installed section has collapsible = false, so it stays open.
    CollapsibleColumn(
      header = { Text(i18n.tr("Installed")) },
      title = i18n.tr("Installed plugins list"),
      collapsible = false,
      actions = {
        val updates = viewState.installed.filter { it.update != null }
        if (updates.isNotEmpty()) {
          // Calls update once for each plugin in the updates list built during this composition.
          // With three installed plugins of which one has an update, a click makes one call. This
          // button does not check actionProgress.
          Button(
            text = trl("Update all").localize(LocalI18n.current),
            onClick = { updates.forEach { viewModel.update(it.id) } },
          )
        }
      },
      content = {
        viewState.installed.forEach {
          InstalledPlugin(
            plugin = it,
            onUpdateRequest = { viewModel.update(it.id) },
            onUninstallRequest = { viewModel.disableOrUninstall(it.id) },
          )
        }
      },
    )

    // The whole available section, including its header, is left out when the available list is
    // empty.
    if (viewState.available.isNotEmpty()) {
      CollapsibleColumn(
        header = { Text(i18n.tr("Available")) },
        title = i18n.tr("Available plugins list"),
        collapsed = hideAvailablePlugins,
        onToggle = { hideAvailablePlugins = !hideAvailablePlugins },
        content = {
          viewState.available.forEach {
            // A row click and the About menu item both open the overview screen. That screen gets
            // the same install and uninstall callbacks, and onExit pops back to this list.
            AvailablePlugin(
              plugin = it,
              onInstallRequest = { viewModel.enableOrInstall(it.id) },
              onOverviewRequest = {
                navigator.navigate(
                  Screen.AvailablePlugin(
                    pluginViewState = it,
                    onInstallRequest = { viewModel.enableOrInstall(it.id) },
                    onUninstallRequest = { viewModel.disableOrUninstall(it.id) },
                    onExit = { navigator.back() },
                  )
                )
              }
            )
          }
        },
      )
    }
  }
}

/**
 * Draws nothing when plugin.update is null. The tooltip joins the name and target version, and the
 * button stays disabled while actionProgress is non-null.
 */
@Composable
fun DynamicUpdatePluginButton(plugin: InstalledPluginViewState, modifier: Modifier = Modifier, onClick: () -> Unit) {
  val i18n = LocalI18n.current
  plugin.update?.let { update ->
    TooltipArea(tooltip = "${plugin.name} ${update.version}", modifier = modifier) {
      Button(onClick = onClick, text = i18n.tr("Update"), enabled = plugin.actionProgress == null, primary = true)
    }
  }
}

/**
 * Bundled plugins are labelled Enable rather than Install. The next function applies the same rule
 * with Disable and Uninstall.
 */
private fun getEnableOrInstallAction(plugin: PluginViewState): LocalizableString =
  if (plugin.bundled) trl("Enable") else trl("Install")

private fun getDisableOrUninstallAction(plugin: PluginViewState): LocalizableString =
  if (plugin.bundled) trl("Disable") else trl("Uninstall")

@Composable
private fun PluginIcon(size: Dp, plugin: PluginViewState) {
  // The icon is tinted with PluginMaskedIconColor, so it draws in that single theme color instead
  // of its own colors.
  ImageFromData(data = plugin.icon, Modifier.size(size), colorFilter = ColorFilter.tint(PluginMaskedIconColor.current))
}

@Composable
private fun PluginTitle(plugin: PluginViewState) {
  Text(text = plugin.name)
}

@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
  val isTestEnv = LocalTestingEnvironment.current
  val i18n = LocalI18n.current
  // The progress state gives the title and the progress type, and a change in either recomposes
  // this bar.
  val state by actionProgress.state.collectAsState()
  val progressIndicatorModifier =
    Modifier.fillMaxWidth().clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))

  VerticalZebra(spacing = 0.5.unit, modifier = Modifier.fillMaxWidth()) {
    SecondaryText(state.title.localize(i18n))
    when (state.type) {
      ProgressType.NORMAL -> {
        // Progress updates are throttled outside of the testing environment
        val currentProgressValue by actionProgress.value
          .let { if (isTestEnv) it else it.sample(100) }
          .collectAsState(actionProgress.value.value)
        // Created once with the first collected value, because remember has no key. Later values
        // reach it only through the LaunchedEffect below.
        val animatedProgressValue = remember { Animatable(initialValue = currentProgressValue) }

        ProgressTooltip(tooltip = currentProgressValue) {
          LinearProgressIndicator(
            progress = animatedProgressValue.value,
            modifier = progressIndicatorModifier,
          )
        }

        // Keyed on the sampled value, so each new value cancels the previous effect and animates
        // toward the new target. If values 0.2 and 0.5 arrive within one 100 ms sample window,
        // only 0.5 is emitted and the bar animates straight to it.
        LaunchedEffect(currentProgressValue) {
          // Stops any animation still running before starting the next one toward the new target.
          if (animatedProgressValue.isRunning) animatedProgressValue.stop()
          animatedProgressValue.animateTo(currentProgressValue)
        }
      }

      else ->
        LinearProgressIndicator(modifier = progressIndicatorModifier)
    }
  }
}

/**
 * Stacks the description above the progress content. When progressContent is null, only the
 * description is drawn.
 */
@Composable
private fun PluginDescription(
  descriptionContent: @Composable () -> Unit,
  progressContent: @Composable (() -> Unit)? = null,
) {
  VerticalZebra(spacing = 0.75.unit, modifier = Modifier.fillMaxWidth()) {
    descriptionContent()
    progressContent?.invoke()
  }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InstalledPlugin(
  plugin: InstalledPluginViewState,
  modifier: Modifier = Modifier,
  onUpdateRequest: () -> Unit,
  onUninstallRequest: () -> Unit,
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // The same state is given to the row's secondary-click handler and to InstalledPluginMenu, so
  // the right click and the more icon open the same menu.
  val contextMenuExpandedState = remember { mutableStateOf(false) }

  LargeItem(
    // A secondary click opens the context menu
    modifier = modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { contextMenuExpandedState.value = true },
    onClick = {
      navigator.navigate(
        Screen.GatewayProvider(
          providerId = plugin.devEnvironmentProviderId,
        )
      )
    },
    icon = { size -> PluginIcon(size, plugin) },
    title = { PluginTitle(plugin = plugin) },
    content = {
      DynamicUpdatePluginButton(plugin = plugin, onClick = onUpdateRequest)
      InstalledPluginMenu(
        plugin = plugin,
        contextMenuExpandedState = contextMenuExpandedState,
        onUpdateRequest = onUpdateRequest,
        onUninstallRequest = onUninstallRequest,
      )
    },
    description = { InstalledPluginDescription(plugin = plugin) },
    padding = PluginItemPadding,
  )
}

@Composable
private fun InstalledPluginMenu(
  plugin: InstalledPluginViewState,
  contextMenuExpandedState: MutableState<Boolean>,
  onUpdateRequest: () -> Unit,
  onUninstallRequest: () -> Unit,
) {
  val i18n = LocalI18n.current
  // The update item and a separator come first, and only when an update exists. The disable or
  // uninstall item is always last. A bundled plugin with update 1.3 gets "Update to 1.3", a
  // separator, then "Disable".
  val menuItemsList = buildList {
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
        text = getDisableOrUninstallAction(plugin).localize(i18n),
        enabled = plugin.actionProgress == null,
        onClick = onUninstallRequest,
      )
    )
  }
  ItemMenu(
    listName = i18n.tr("Plugin actions"),
    menuItems = menuItemsList,
    contextMenuExpandedState = contextMenuExpandedState,
  ) { tooltip ->
    MoreIcon(tooltip, i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name))
  }
}

@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
  // Bundled plugins show the localized word bundled in place of their version number.
  val versionText =
    if (plugin.bundled) {
      val i18n = LocalI18n.current
      i18n.tr("bundled")
    } else {
      plugin.version
    }
  val updateVersionText = plugin.update?.version
  // When an update exists, the current and new versions are joined with an arrow. For example, 1.2
  // with update 1.3 gives "1.2 → 1.3", and a bundled plugin gives "bundled → 1.3".
  val finalVersionText =
    if (updateVersionText == null) {
      versionText
    } else {
      "$versionText → $updateVersionText"
    }

  PluginDescription(
    descriptionContent = { Text(text = finalVersionText) },
    progressContent = plugin.actionProgress?.let { { PluginProgress(actionProgress = it) } },
  )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AvailablePlugin(
  plugin: AvailablePluginViewState,
  modifier: Modifier = Modifier,
  onInstallRequest: () -> Unit,
  onOverviewRequest: () -> Unit,
) {
  val i18n = LocalI18n.current

  // This state is shared by the secondary-click handler and AvailablePluginMenu, as with installed
  // rows.
  val contextMenuExpandedState = remember { mutableStateOf(false) }

  LargeItem(
    // A secondary click opens the context menu
    modifier = modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { contextMenuExpandedState.value = true },
    onClick = onOverviewRequest,
    icon = { size -> PluginIcon(size, plugin) },
    title = { PluginTitle(plugin = plugin) },
    content = {
      Button(
        onClick = onInstallRequest,
        text = getEnableOrInstallAction(plugin).localize(i18n),
        enabled = plugin.actionProgress == null,
      )
      AvailablePluginMenu(
        plugin = plugin,
        contextMenuExpandedState = contextMenuExpandedState,
        onOverviewRequest = onOverviewRequest,
      )
    },
    description = { AvailablePluginDescription(plugin = plugin) },
    padding = PluginItemPadding,
  )
}

@Composable
private fun AvailablePluginMenu(
  plugin: AvailablePluginViewState,
  contextMenuExpandedState: MutableState<Boolean>,
  onOverviewRequest: () -> Unit,
) {
  val i18n = LocalI18n.current

  // The menu has a single About item, which is not tied to actionProgress and so stays enabled
  // during an install.
  ItemMenu(
    listName = i18n.tr("Plugin actions"),
    menuItems =
      listOf(MenuItem(text = i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest)),
    contextMenuExpandedState = contextMenuExpandedState,
  ) { tooltip ->
    MoreIcon(tooltip, i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name))
  }
}

@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
  val i18n = LocalI18n.current
  PluginDescription(
    descriptionContent = { Text(text = i18n.tr(plugin.description)) },
    progressContent = plugin.actionProgress?.let { { PluginProgress(actionProgress = it) } },
  )
}

/**
 * The start padding is wider than the end padding: 2 units at the start against 0.5 at the end.
 */
private val PluginItemPadding = PaddingValues(start = 2.unit, top = 1.unit, end = 0.5.unit, bottom = 1.unit)

/**
 * A pair of palette grays, a black and a white shade, used to tint every plugin icon.
 */
private val PluginMaskedIconColor = ThemeColor(CrystalPalette.Grays.black60, CrystalPalette.Grays.white83)
