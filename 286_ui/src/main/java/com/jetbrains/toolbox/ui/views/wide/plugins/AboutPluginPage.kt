/*
 * Renders a plugin's detail page from the view model's state flow: a scrollable page whose header
 * shows the plugin name, icon, description and any running action progress, with the plugin
 * metadata below. The header action is picked from that state: Update when an update exists, else
 * Install or Enable when the plugin is not installed, else nothing. Both buttons pass clicks to
 * the view model and are disabled while an action is in progress.
 */
package com.jetbrains.toolbox.ui.views.wide.plugins

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.plugins.MarketplacePluginUpdate
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.PluginMetadata
import com.jetbrains.toolbox.ui.views.wide.components.PageHeaderActionProgress
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun AboutPluginPage(viewModel: AboutPluginViewModel) {
  // collectAsState recomposes the page on each new state, so the header, progress and button
  // states follow the view model.
  val viewState by viewModel.state.collectAsState()
  val plugin = viewState.availablePlugin
  val update = viewState.update

  Page {
    PageChrome.Scrollable(
      header = {
        PageHeader(
          title = PageTitleSpec.Text(
            title = notr(plugin.name),
            actions = when {
              // Update wins over install: when an update is present, the installed check is never
              // reached.
              update != null -> {
                { UpdateAction(viewModel, plugin, update) }
              }
              !viewState.alreadyInstalled -> {
                { InstallAction(viewModel, plugin) }
              }
              else -> {
                // An installed plugin with no update gets no header action.
                null
              }
            }
          ),
          icon = plugin.pageIcon(),
          description = {
            SpacedColumn(spacing = 0.75.unit) {
              Text(plugin.description.description)
              // The progress row shows only while actionProgress is non-null, the same condition
              // that disables the buttons.
              plugin.actionProgress?.let {
                PageHeaderActionProgress(it)
              }
            }
          },
        )
      },
      spacing = 3.unit,
    ) {
      PluginMetadata(plugin)
    }
  }
}

/**
 * Returns null when the plugin has no icon, so the header shows no logo.
 */
private fun AvailablePluginViewState.pageIcon(): PageIconSpec? = icon?.let { icon -> PageIconSpec.Logo(icon.uiImage) }

@Composable
private fun InstallAction(
  viewModel: AboutPluginViewModel,
  plugin: AvailablePluginViewState
) {
  val i18n = LocalI18n.current
  Button(
    text = if (plugin.bundled) i18n.trc("A button that, when clicked, enables a bundled plugin", "Enable")
    else i18n.trc("A button that, when clicked, installs a plugin", "Install"),
    enabled = plugin.actionProgress == null,
    primary = true,
    onClick = viewModel::install,
  )
}

@Composable
private fun UpdateAction(
  viewModel: AboutPluginViewModel,
  plugin: AvailablePluginViewState,
  update: MarketplacePluginUpdate
) {
  val i18n = LocalI18n.current
  TooltipArea(
    text = "${plugin.name} ${update.version}",
  ) {
    Button(
      text = i18n.trc("A button that, when clicked, updates a plugin", "Update"),
      enabled = plugin.actionProgress == null,
      primary = true,
      onClick = viewModel::update,
    )
  }
}
