package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The translations of the language chosen in the settings. A change of language replaces the state
 * in [scopeToNotifyOnLanguageChange]; other settings changes leave it as it is.
 */
class I18nManagerImpl(
  private val settingsManager: SettingsManager,
  private val scopeToNotifyOnLanguageChange: CoroutineScope,
) : I18nManager {
  internal val _state = MutableStateFlow(forLanguage(settingsManager.settings.value.ui.language))

  override val state: StateFlow<I18n> = _state

  init {
    scopeToNotifyOnLanguageChange.launch {
      settingsManager.settings.collect(
        LocaleChangeCollector<Unit>(FlowCollector { _state.value = forLanguage(it.ui.language) }, this@I18nManagerImpl)
      )
    }
  }

  private companion object {
    /**
     * The pseudo-translation masks every text; any other language reads the catalog shipped for it.
     */
    fun forLanguage(language: UILanguage): I18n =
      if (language == UILanguage.ABRACADABRA) Abracadabra() else Gettext.forLocale(language.locale)
  }
}
