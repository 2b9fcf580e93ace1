/*
 * Makes a plugin's strings. ptrl binds the text to the plugin's i18n manager, so it is translated
 * from the plugin's own catalogs, while pnotr shows it exactly as given, with no lookup.
 */
package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.i18n.impl.SimpleLocalizableString
import com.jetbrains.toolbox.i18n.impl.VerbatimLocalizableString

/**
 * A plugin's texts, translated through the catalogs that the plugin ships.
 */
class LocalizableStringFactoryImpl(private val pluginI18nManager: PluginI18nManagerImpl) : LocalizableStringFactory {
  override fun ptrl(text: String): LocalizableString = SimpleLocalizableString(text, pluginI18nManager)

  override fun pnotr(text: String): LocalizableString = VerbatimLocalizableString(text)
}
