/*
 * Binds the proxy configuration URL to a text input. The shown text is read from settingsState,
 * and each edit is written back through settingsManager.settings with a nested copy that changes
 * only proxy.configurationUrl.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Input

internal class ConfigurationUrlFieldContent(private val i18n: I18n,
                                            private val settingsState: State<SelfSettings>,
                                            private val settingsManager: SettingsManager) : @Composable RowScope.() -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    Input(settingsState.value.proxy.configurationUrl, onValueChange = { configurationUrl ->
      settingsManager.settings.update {
        // The nested copy leaves every other proxy field and every non-proxy setting as it was.
        it.copy(proxy = it.proxy.copy(configurationUrl = configurationUrl))
      }
    }, placeholder = i18n.tr("Configuration URL"))
  }
}
