/*
 * Holds the current translations in a state flow and acts as an I18n itself by forwarding each
 * call to the I18n that flow holds at that moment. The flow is seeded from the settings' language
 * at construction. A coroutine in the given scope then collects the settings flow through
 * LocaleChangeCollector and swaps in a fresh I18n built by forLanguage.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.Locale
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
) : I18nManager, I18n {
  /**
   * Seeded synchronously from the current settings, so state already holds translations before the
   * collecting coroutine first runs. Because it is internal, other code in the module can also
   * replace the value.
   */
  internal val _state = MutableStateFlow(forLanguage(settingsManager.settings.value.ui.language))

  /**
   * Read-only view of _state, handed to callers that observe language changes.
   */
  override val state: StateFlow<I18n> = _state

  // As an I18n itself, the manager translates with the language chosen at the time of each call.
  override val locale: Locale get() = state.value.locale
  /**
   * Each forwarding call reads state.value once, so a single call never mixes languages. Two
   * consecutive calls can still return different languages if the language changes between them.
   */
  override fun tr(message: String): String = state.value.tr(message)
  override fun tr(message: String, vararg args: Pair<String, String>): String = state.value.tr(message, *args)
  override fun trn(singular: String, plural: String, count: Int): String = state.value.trn(singular, plural, count)
  override fun trn(singular: String, plural: String, count: Long): String = state.value.trn(singular, plural, count)
  override fun trn(singular: String, plural: String, count: Int, vararg args: Pair<String, String>): String =
    state.value.trn(singular, plural, count, *args)
  override fun trn(singular: String, plural: String, count: Long, vararg args: Pair<String, String>): String =
    state.value.trn(singular, plural, count, *args)
  override fun trc(context: String, message: String): String = state.value.trc(context, message)
  override fun trc(context: String, message: String, vararg args: Pair<String, String>): String =
    state.value.trc(context, message, *args)
  override fun trnc(context: String, singular: String, plural: String, count: Int): String =
    state.value.trnc(context, singular, plural, count)
  override fun trnc(context: String, singular: String, plural: String, count: Long): String =
    state.value.trnc(context, singular, plural, count)
  override fun trnc(context: String, singular: String, plural: String, count: Int, vararg args: Pair<String, String>): String =
    state.value.trnc(context, singular, plural, count, *args)
  override fun trnc(context: String, singular: String, plural: String, count: Long, vararg args: Pair<String, String>): String =
    state.value.trnc(context, singular, plural, count, *args)

  init {
    scopeToNotifyOnLanguageChange.launch {
      // The callback replaces the whole I18n object rather than changing it, so collectors of
      // state see a new value. LocaleChangeCollector is also handed the manager itself, and this
      // collection runs until scopeToNotifyOnLanguageChange is cancelled.
      settingsManager.settings.collect(
        LocaleChangeCollector<Unit>(FlowCollector { _state.value = forLanguage(it.ui.language) }, this@I18nManagerImpl)
      )
    }
  }

  /**
   * A language other than the pseudo-translation that ships no catalog still gets an I18n, through
   * Gettext.forLocale, whose empty catalog returns the source texts.
   */
  private companion object {
    /**
     * The pseudo-translation masks every text; any other language reads the catalog shipped for it.
     */
    fun forLanguage(language: UILanguage): I18n =
      if (language == UILanguage.ABRACADABRA) Abracadabra() else Gettext.forLocale(language.locale)
  }
}
