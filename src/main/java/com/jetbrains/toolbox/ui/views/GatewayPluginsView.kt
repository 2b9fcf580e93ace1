/*
 * Renders the Gateway plugins screen from a PluginsListViewModel, whose state flow is collected so
 * that each new state recomposes the list. Installed and available plugins are drawn as LargeItem
 * rows with an icon, title, description, an action button and an overflow menu. User actions are
 * passed down as lambdas: install, update, uninstall and update-all call the view model, while
 * about and provider clicks go through LocalNavigator. While a plugin action runs, its
 * ActionProgress drives a progress bar below the description. Each row's right-click handler and
 * its menu share one MutableState, so either one can open the menu.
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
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
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.ProgressTooltip
import com.jetbrains.toolbox.ui.components.UpdateAllLink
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
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SectionIsland
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.testing.LocalTestingEnvironment as localTestingEnvironment
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * PaddingValues takes start, top, end and bottom, so rows get 2 units at the start, 1 unit above
 * and below, and half a unit at the end.
 */
private val PluginItemPadding = PaddingValues(2.unit, 1.unit, 0.5.unit, 1.unit)

/**
 * The light or dark variant is picked through `.current` when PluginIcon tints the icon, so icons
 * follow the active theme.
 */
private val PluginMaskedIconColor = ThemeColor(
  light = CrystalPalette.Grays.black60,
  dark = CrystalPalette.Grays.white83
)

/**
 * Wraps the list in a View titled "Plugins", inside a scrollable column with zero content padding.
 */
@Composable
fun GatewayPluginsView(viewModel: PluginsListViewModel) {
  View(
    viewTitle = ViewTitle(trl("Plugins")),
    content = {
      ScrollableColumn(
        contentPadding = PaddingValues()
      ) {
        GatewayPluginsList(viewModel)
      }
    }
  )
}

/**
 * Reads the navigator and i18n from composition locals, and collects the view model state so that
 * each emission recomposes this list.
 */
@Composable
fun GatewayPluginsList(viewModel: PluginsListViewModel) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val viewState by viewModel.state.collectAsState()

  // Starts as true, so the available section opens collapsed; `remember` keeps the flag across
  // recompositions but resets it when this list leaves composition.
  var hideAvailablePlugins by remember { mutableStateOf(true) }

  // The empty message needs all three conditions, so nothing is shown as empty while loading is
  // still in progress.
  if (viewState.installed.isEmpty() && !viewState.isLoading && viewState.available.isEmpty()) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        SecondaryText(i18n.tr("No plugins available"))
      }
    }
  }

  // The loader and the available section are nested in this branch, so they appear only while at
  // least one plugin is installed.
  if (viewState.installed.isNotEmpty()) {
    VerticalZebra(spacing = 1.unit) {
      SectionIsland {
        // The header click does nothing and `enabled` is false, so the installed section stays as
        // it is instead of toggling like the available one.
        CollapsibleColumn(
          titleContent = { Text(i18n.trc("Installed plugins list header title", "Installed")) },
          accessibleContent = i18n.tr("Installed plugins list"),
          onHeaderClick = {},
          enabled = false,
          customContent = {
            FastFadeInOut(visible = viewState.updatesReadyToApply) {
              // The UI-generator argument is ignored. Keying `remember` on the view model keeps
              // the lambda identity stable across recompositions.
              val onRequest = remember(viewModel) { { _: FusEnums.UIGenerator -> viewModel.updateAll() } }
              UpdateAllLink(onRequest = onRequest)
            }
          },
          expandedContent = {
            for (plugin in viewState.installed) {
              // Each lambda captures the plugin id and is re-created only when the view model,
              // navigator or plugin entry changes.
              val onUpdate = remember(viewModel, plugin) { { viewModel.update(plugin.id) } }
              val onUninstall = remember(viewModel, plugin) { { viewModel.uninstall(plugin.id) } }
              val onAbout = remember(navigator, plugin) { { navigator.navigate(Screen.GatewayAboutPlugin(plugin.id, plugin.name)) } }
              InstalledPlugin(plugin, onUpdateRequest = onUpdate, onUninstallRequest = onUninstall, onOverviewRequest = onAbout)
            }
          })
      }
    }

    // Loading takes precedence: while it is true, the loader replaces the available section even
    // if `available` already has entries.
    if (viewState.isLoading) {
      Loader(
        Modifier.fillMaxSize().wrapContentWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        SecondaryText(i18n.tr("Loading…"))
      }
    }
    else if (viewState.available.isNotEmpty()) {
      SectionIsland {
        CollapsibleColumn(
          titleContent = { Text(i18n.trc("Available plugins list header title", "Available")) },
          accessibleContent = i18n.tr("Available plugins list"),
          expanded = !hideAvailablePlugins,
          onHeaderClick = {
            hideAvailablePlugins = !hideAvailablePlugins
          },
          expandedContent = {
            for (plugin in viewState.available) {
              val onInstall = remember(viewModel, plugin) { { viewModel.install(plugin.id) } }
              val onAbout = remember(navigator, plugin) { { navigator.navigate(Screen.GatewayAboutPlugin(plugin.id, plugin.name)) } }
              AvailablePlugin(plugin, onInstallRequest = onInstall, onOverviewRequest = onAbout)
            }
          })
      }
    }
  }
}

/**
 * The size comes from LargeItem's icon slot, and the icon is tinted in one theme color whatever
 * its own colors are.
 */
@Composable
private fun PluginIcon(size: Dp, plugin: PluginViewState) {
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

/**
 * Shows the localized progress title, then a determinate animated bar for NORMAL progress and an
 * indeterminate bar for any other type.
 */
@Composable
private fun PluginProgress(actionProgress: ActionProgress) {
  val i18n = LocalI18n.current
  val testOnly = localTestingEnvironment.current
  val progress by actionProgress.state.collectAsState()
  // A corner radius of half the stroke width rounds both ends of the bar fully; for example, a 4
  // dp stroke gets 2 dp corners.
  val progressIndicatorModifier = Modifier
    .fillMaxWidth()
    .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
  VerticalZebra(spacing = 0.5.unit, modifier = Modifier.fillMaxWidth()) {
    SecondaryText(progress.title.localize(i18n))
    when (progress.type) {
      Progress.ProgressType.NORMAL -> {
        // Progress updates are sampled, except in the testing environment
        val flow = if (testOnly) {
          actionProgress.value
        }
        else {
          // `sample` emits at most the latest value once per 100 ms window. `remember` keeps the
          // same sampled flow, so collection is not restarted on every recomposition.
          remember(actionProgress) { actionProgress.value.sample(100L) }
        }
        // The flow's current value is used as the initial state, so the bar never starts from an
        // unrelated default.
        val value by flow.collectAsState(actionProgress.value.value)
        // The Animatable starts at the first value and is kept for the life of this composable.
        // Each new value restarts the LaunchedEffect, which cancels any running animation and
        // animates toward the new value. The tooltip shows the raw value, while the bar draws the
        // animated one.
        val animatedProgress = remember { Animatable(value) }
        ProgressTooltip(value) {
          LinearProgressIndicator(animatedProgress.value, progressIndicatorModifier)
        }
        LaunchedEffect(value) {
          animatedProgress.animateTo(value)
        }
      }
      else -> {
        LinearProgressIndicator(progressIndicatorModifier)
      }
    }
  }
}

/**
 * Stacks the description and, when it is given, the progress content; a null progress lambda adds
 * nothing.
 */
@Composable
private fun PluginDescription(descriptionContent: @Composable () -> Unit, progressContent: @Composable (() -> Unit)? = null) {
  VerticalZebra(spacing = 0.75.unit, modifier = Modifier.fillMaxWidth()) {
    descriptionContent()
    progressContent?.invoke()
  }
}

/**
 * Clicking the row opens the plugin's dev-environment provider screen, not its about page, which
 * is reached through the menu.
 */
@Composable
private fun InstalledPlugin(plugin: InstalledPluginViewState, modifier: Modifier = Modifier,
                            onUpdateRequest: () -> Unit, onUninstallRequest: () -> Unit, onOverviewRequest: () -> Unit) {

  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  // This only opens the menu; ItemMenu receives the same state, so it can close it.
  val openMenu = remember { { contextMenuExpandedState.value = true } }
  // This shadows the parameter, so the right-click handler is appended after whatever modifier the
  // caller passed.
  val modifier = modifier
    .onRightClick(onClick = openMenu)
  val onClick = remember(navigator, plugin) { { navigator.navigate(Screen.GatewayProvider(plugin.devEnvironmentProviderId)) } }
  LargeItem(title = {
    PluginTitle(plugin)
  },
            modifier = modifier,
            onClick = onClick,
            contentPadding = PluginItemPadding,
            icon = { size -> PluginIcon(size, plugin) },
            action = {
              DynamicUpdatePluginButton(plugin = plugin, onClick = onUpdateRequest)
              InstalledPluginMenu(plugin, contextMenuExpandedState, onUpdateRequest, onUninstallRequest, onOverviewRequest)
            },
            description = {
              InstalledPluginDescription(plugin)
            }
  )
}

@Composable
private fun InstalledPluginMenu(plugin: InstalledPluginViewState, contextMenuExpandedState: MutableState<Boolean>,
                                onUpdateRequest: () -> Unit, onUninstallRequest: () -> Unit, onOverviewRequest: () -> Unit) {

  val i18n = LocalI18n.current
  // Menu order is an optional update item plus a separator, then About, then Disable or Uninstall.
  // Update and uninstall are disabled while an action is in progress.
  val menuItems = buildList<MenuItem> {
    plugin.update?.let { update ->
      val updateItem =
        MenuItem(i18n.tr("Update to {{newVersion}}", "newVersion" to update.version), plugin.actionProgress == null, onClick = onUpdateRequest)
      add(updateItem)
      add(MenuSeparator())
    }
    add(MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest))
    add(MenuItem(
      text = plugin.disableOrUninstallAction.localize(i18n),
      enabled = plugin.actionProgress == null,
      onClick = onUninstallRequest
    ))
  }
  ItemMenu(
    tooltip = i18n.tr("Plugin actions"),
    items = menuItems,
    contextExpandedState = contextMenuExpandedState,
  ) { tooltip, tint ->
    MoreIcon(tooltip, accessibleContent = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name), tint = tint)
  }
}

/**
 * Builds the version line. For a bundled plugin with update 2.0 it gives "bundled → 2.0". For
 * version 1.0 from vendor X with update 1.1 it gives "1.0 → 1.1 X". Bundled plugins omit the
 * vendor.
 */
@Composable
private fun InstalledPluginDescription(plugin: InstalledPluginViewState) {
  val versionText = if (plugin.bundled) LocalI18n.current.tr("bundled") else plugin.version.value
  val finalVersionText = plugin.update?.version?.let { "$versionText → $it" } ?: versionText
  val finalText = if (plugin.bundled) finalVersionText else "$finalVersionText ${plugin.vendor}"

  // This is null when no action is running, so PluginDescription then shows the text alone.
  val progressContent: (@Composable () -> Unit)? = plugin.actionProgress?.let { progress ->
    {
      PluginProgress(progress)
    }
  }

  PluginDescription(
    descriptionContent = {
      Text(finalText)
    },
    progressContent = progressContent
  )
}

/**
 * Clicking the row opens the about page. The install button reads Enable for bundled plugins and
 * is disabled while an action is in progress.
 */
@Composable
private fun AvailablePlugin(plugin: AvailablePluginViewState, modifier: Modifier = Modifier, onInstallRequest: () -> Unit, onOverviewRequest: () -> Unit) {

  val i18n = LocalI18n.current

  val contextMenuExpandedState = remember { mutableStateOf(false) }
  val openMenu = remember { { contextMenuExpandedState.value = true } }
  val modifier = modifier
    .onRightClick(onClick = openMenu)

  LargeItem(
    title = {
      PluginTitle(plugin)
    },
    modifier = modifier,
    onClick = onOverviewRequest,
    contentPadding = PluginItemPadding,
    icon = { size -> PluginIcon(size, plugin) },
    action = {
      Button(
        plugin.enableOrInstallAction.localize(i18n),
        enabled = plugin.actionProgress == null,
        onClick = onInstallRequest,
      )
      AvailablePluginMenu(plugin, contextMenuExpandedState, onOverviewRequest)
    },
    description = {
      AvailablePluginDescription(plugin)
    },
  )
}

/**
 * Available plugins offer only the About entry, next to the same right-click state as installed
 * rows.
 */
@Composable
private fun AvailablePluginMenu(plugin: AvailablePluginViewState, contextMenuExpandedState: MutableState<Boolean>, onOverviewRequest: () -> Unit) {
  val i18n = LocalI18n.current
  val menuItems = buildList<MenuItem> {
    add(MenuItem(i18n.tr("About {{pluginName}}", "pluginName" to plugin.name), onClick = onOverviewRequest))
  }
  ItemMenu(
    tooltip = i18n.tr("Plugin actions"),
    items = menuItems,
    contextExpandedState = contextMenuExpandedState,
  ) { tooltip, tint ->
    MoreIcon(tooltip, accessibleContent = i18n.tr("{{pluginName}} plugin menu", "pluginName" to plugin.name), tint = tint)
  }
}

/**
 * The description string is passed through the translator before display, with the optional
 * progress bar below it.
 */
@Composable
private fun AvailablePluginDescription(plugin: AvailablePluginViewState) {
  val i18n = LocalI18n.current

  val progressContent: (@Composable () -> Unit)? = plugin.actionProgress?.let { progress ->
    {
      PluginProgress(progress)
    }
  }

  PluginDescription(
    descriptionContent = {
      Text(i18n.tr(plugin.description.description))
    },
    progressContent = progressContent
  )
}

/**
 * Bundled plugins are enabled rather than installed; this getter is internal, while the
 * disable/uninstall counterpart below is private.
 */
internal val PluginViewState.enableOrInstallAction: LocalizableString
  get() = if (bundled) trl("Enable") else trl("Install")

private val PluginViewState.disableOrUninstallAction: LocalizableString
  get() = if (bundled) trl("Disable") else trl("Uninstall")
