/*
 * Lays out the proxy host and port inputs side by side in a row. Both inputs read their text from
 * settingsState and write edits into settingsManager.settings, each changing one proxy field. Row
 * width is split by weight: 0.75 for the host, 0.05 for a spacer and 0.2 for the port.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Input

internal class ProxyHostPortFieldContent(private val i18n: I18n,
                                         private val settingsState: State<SelfSettings>,
                                         private val settingsManager: SettingsManager) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    // Modifier.weight exists only inside RowScope, so the weighted modifiers below need this
    // receiver.
    with(rowScope) {
        Input(settingsState.value.proxy.host, Modifier.weight(0.75f), onValueChange = { host ->
            settingsManager.settings.update {
                // Only proxy.host changes, and the text is stored exactly as typed.
                it.copy(proxy = it.proxy.copy(host = host))
            }
        }, placeholder = i18n.tr("Address"))
        Spacer(Modifier.weight(0.05f))
        // Port 0 means unset and is shown as an empty field; unparsable input resets it to 0
        Input(if (settingsState.value.proxy.port == 0) "" else settingsState.value.proxy.port.toString(),
              Modifier.weight(0.2f), onValueChange = { port ->
                  settingsManager.settings.update {
                      // For example, "8080" stores 8080. A value too large for Int, such as
                      // "99999999999", also gives null from toIntOrNull and is stored as 0.
                      it.copy(proxy = it.proxy.copy(port = port.toIntOrNull() ?: 0))
                  }
              }, placeholder = i18n.tr("Port"))
    }

  }
}
