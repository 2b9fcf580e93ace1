/*
 * Shows the proxy types as a radio group. The selected type comes in through the constructor, and
 * each new choice is written into settingsManager.settings as proxy.type.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import androidx.compose.material.Text

internal class ProxyTypeRadioContent(private val proxyType: ProxyType,
                                     private val proxyTypeDescriptions: Map<ProxyType, String>,
                                     private val settingsManager: SettingsManager) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    // DISABLED is filtered out and is never offered as a choice. The remaining types keep their
    // enum declaration order.
    val items = ProxyType.entries.filter { it != ProxyType.DISABLED }.map { type ->
      RadioItem(type) {
        // A type with no entry in proxyTypeDescriptions is labelled with its enum name.
        Text(proxyTypeDescriptions.getOrDefault(type, type.name))
      }
    }
    // The lambda parameter shadows the proxyType field and holds the newly chosen type, not the
    // current one.
    RadioButtonGroup(items, proxyType) { proxyType ->
      settingsManager.settings.update {
        it.copy(proxy = it.proxy.copy(type = proxyType))
      }
    }
  }
}
