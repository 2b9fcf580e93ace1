package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.i18n.Abracadabra
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * A plugin's translations in the language chosen in the settings, read from the catalogs that the
 * plugin ships (`i18n/<language>.po`, found through the plugin's own class loader).
 */
class PluginI18nManagerImpl(
  private val settingsManager: SettingsManager,
  mainScope: CoroutineScope,
  private val classLoader: ClassLoader,
) : I18nManager {
  private val _state = MutableStateFlow(forLanguage(settingsManager.settings.value.ui.language))

  override val state: StateFlow<I18n> = _state

  init {
    mainScope.launch {
      settingsManager.settings.map { it.ui.language }.distinctUntilChanged().collect { _state.value = forLanguage(it) }
    }
  }

  private fun forLanguage(language: UILanguage): I18n =
    if (language == UILanguage.ABRACADABRA) Abracadabra() else Gettext.forLocale(language.locale, classLoader)
}
