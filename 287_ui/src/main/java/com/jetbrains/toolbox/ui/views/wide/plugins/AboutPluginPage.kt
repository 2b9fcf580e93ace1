/*
 * Renders a detail page for one plugin from the state flow of AboutPluginViewModel.
 * AboutPluginPage builds a scrollable page. Its header shows the plugin's name, optional icon,
 * description and any running action progress, and PluginMetadata fills the body. At most one
 * header button appears: UpdateAction when an update exists, otherwise InstallAction when the
 * plugin is not installed. Both buttons call back into the view model and are disabled while an
 * action is in progress.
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
    // Collecting the flow recomposes the page on every emission, so the button choice and progress
    // row always follow the latest state.
    val viewState by viewModel.state.collectAsState()
    val plugin = viewState.availablePlugin
    val update = viewState.update

    Page {
        PageChrome.Scrollable(
            header = {
                PageHeader(
                    title = PageTitleSpec.Text(
                        notr(plugin.name),
                        secondaryActionRender = when {
                            // Update wins over install: a plugin with a pending update gets only
                            // the Update button. The inner braces make a composable lambda for
                            // secondaryActionRender.
                            update != null -> { { UpdateAction(viewModel, plugin, update) } }
                            // An installed plugin with no update falls through to null and gets no
                            // button.
                            !viewState.alreadyInstalled -> { { InstallAction(viewModel, plugin) } }
                            else -> null
                        }
                    ),
                    icon = pageIcon(plugin),
                    subtitle = {
                        SpacedColumn(0.75.unit) {
                            Text(plugin.description.description)
                            // The progress row is composed only while actionProgress is non-null.
                            plugin.actionProgress?.let {
                                PageHeaderActionProgress(it)
                            }
                        }
                    }
                )
            },
            spacing = 3.unit,
        ) {
            PluginMetadata(plugin)
        }
    }
}

/**
 * Yields null when the plugin has no icon, so the header is built without one.
 */
private fun pageIcon(plugin: AvailablePluginViewState): PageIconSpec? =
    plugin.icon?.let { PageIconSpec.Logo(it.uiImage) }

@Composable
private fun InstallAction(viewModel: AboutPluginViewModel, plugin: AvailablePluginViewState) {
    val i18n = LocalI18n.current
    // A bundled plugin gets the Enable label, but the click still calls install(). The button is
    // disabled while actionProgress is set, so no second action can start during a running one.
    Button(
        text = if (plugin.bundled) {
            i18n.trc("A button that, when clicked, enables a bundled plugin", "Enable")
        } else {
            i18n.trc("A button that, when clicked, installs a plugin", "Install")
        },
        primary = true,
        enabled = plugin.actionProgress == null,
        onClick = { viewModel.install() }
    )
}

@Composable
private fun UpdateAction(viewModel: AboutPluginViewModel, plugin: AvailablePluginViewState, update: MarketplacePluginUpdate) {
    val i18n = LocalI18n.current
    // The tooltip names the target version as the plugin name followed by update.version.
    TooltipArea(
        tooltip = {
            Text("${plugin.name} ${update.version}")
        }
    ) {
        // Same disabling rule as InstallAction; the click calls update() rather than install().
        Button(
            text = i18n.trc("A button that, when clicked, updates a plugin", "Update"),
            primary = true,
            enabled = plugin.actionProgress == null,
            onClick = { viewModel.update() }
        )
    }
}
