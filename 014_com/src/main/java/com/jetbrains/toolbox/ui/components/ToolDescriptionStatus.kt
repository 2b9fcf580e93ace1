/*
 * Shows a pending status text followed by a Cancel link in a flow row; clicking the link calls the
 * supplied cancel callback.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState.ContentMode
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Link

private class ToolDescriptionStatus(private val contentMode: ContentMode, private val i18n: I18n, private val onCancelProgressRequest: () -> Unit) : @Composable FlowRowScope.() -> Unit {
  @Composable
  override fun invoke(itemContentFlow: FlowRowScope) {
    // Requires a PendingStatus content mode; any other mode throws at the cast.
    Text((contentMode as ContentMode.PendingStatus).status)
    // The Cancel label is translated through i18n.tr on each composition.
    Link(i18n.tr("Cancel"), onClick = onCancelProgressRequest)
  }
}
