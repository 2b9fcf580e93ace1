/*
 * Renders the plugins screen from the view model's state flow as a two-column lazy grid. Installed
 * plugins come first, followed by a loading indicator or by a header and the available plugins.
 * The page navigation is built from the same plugin ids, so navigation follows the grid's order.
 * When both lists are empty and loading is over, a single empty-state message is shown instead.
 */
package com.jetbrains.toolbox.ui.views.wide.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.UpdateAllLink
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageEmptyState
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageSectionHeader
import com.jetbrains.toolbox.ui.page.components.fullSpanItem
import com.jetbrains.toolbox.ui.page.components.rememberPageNavigation
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import org.jetbrains.crystal.Loader

@Composable
fun PluginsPage(
    viewModel: PluginsListViewModel,
) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val state by viewModel.state.collectAsState()
  val navigation = rememberPageNavigation<String> {
    items(state.installed.map { it.id })
    // While loading, the available section is left out of navigation, just as the grid shows the
    // loader instead of that section; its key matches the section header item below.
    if (!state.isLoading) section("plugins-available-section", state.available.map { it.id })
  }
  Page {
    PageChrome.LazyGrid(
      columns = 2,
      navigation = navigation,
      chrome = {
        PageHeader(
          title = PageTitleSpec.Text(
            text = trl("Plugins"),
            actions = {
              if (state.updatesReadyToApply) {
                // The update-all link appears only while the state reports updates ready to apply.
                UpdateAllLink { viewModel.updateAll() }
              }
            },
          ),
        )
      },
    ) {
      // The empty state needs all three conditions: with no plugins but loading still true, the
      // loader is shown instead.
      if (state.installed.isEmpty() && !state.isLoading && state.available.isEmpty()) {
        fullSpanItem {
          PageEmptyState(message = i18n.tr("No plugins available"))
        }
        // Returning here stops the rest of the grid content from being added.
        return@LazyGrid
      }

      // Reading the list once means count, key and content all index into the same list.
      val installed = state.installed
      items(
        count = installed.size,
        key = { installed[it].id },
      ) { index ->
        installedPluginItem(installed, index, navigation, viewModel, navigator)
      }

      // While loading, the available plugins are hidden even if the list is not empty.
      if (state.isLoading) {
        fullSpanItem { LoadingPlugins() }
      } else if (state.available.isNotEmpty()) {
        fullSpanItem(key = "plugins-available-section") {
          PageSectionHeader(
            title = i18n.trc(ctx = "Available plugins list header title", msg = "Available plugins"),
          )
        }
        val available = state.available
        items(
          count = available.size,
          key = { available[it].id },
        ) { index ->
          availablePluginItem(available, index, navigation, viewModel, navigator)
        }
      }
    }
  }
}

@Composable
private fun LoadingPlugins() {
  Loader(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
    loadingPluginsLabel()
  }
}
