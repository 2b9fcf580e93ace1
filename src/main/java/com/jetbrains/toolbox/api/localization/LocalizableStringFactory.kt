package com.jetbrains.toolbox.api.localization

/**
 * Makes [LocalizableString]s for a plugin, translated through the plugin's own catalogs.
 */
interface LocalizableStringFactory {
  /**
   * A text to translate.
   */
  fun ptrl(text: String): LocalizableString

  /**
   * A text shown as it is, never translated.
   */
  fun pnotr(text: String): LocalizableString
}
