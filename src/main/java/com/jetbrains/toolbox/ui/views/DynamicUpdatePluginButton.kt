/*
 * Shows an Update button for an installed plugin that has a pending update, inside a tooltip that
 * names the plugin and the update's version. The caller's modifier goes to the tooltip area, and
 * its onClick is passed to the button unchanged.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea

@Composable
fun DynamicUpdatePluginButton(plugin: InstalledPluginViewState, modifier: Modifier = Modifier, onClick: () -> Unit) {
  val i18n = LocalI18n.current
  // Without an update the button is not rendered at all, rather than shown disabled.
  plugin.update?.let { update ->
    TooltipArea(text = "${plugin.name} ${update.version}", modifier = modifier) {
      // Disabled while actionProgress is non-null, meaning an action on this plugin is still
      // running.
      Button(
        textContent = i18n.tr("Update"),
        enabled = plugin.actionProgress == null,
        onClick = onClick,
      )
    }
  }
}
