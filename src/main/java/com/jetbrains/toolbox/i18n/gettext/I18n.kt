package com.jetbrains.toolbox.i18n.gettext

import java.util.Locale

/**
 * Interface for internationalization (i18n) using gettext-style translations.
 */
interface I18n {

  /**
   * The locale used for translations.
   */
  val locale: Locale

  /**
   * Marks a message for extraction without translating it.
   *
   * @param message The message to mark
   * @return The message unchanged
   */
  fun marktr(message: String): String = message

  /**
   * Translates a message into the current locale.
   *
   * @param message The message to translate
   * @return The translated message
   */
  fun tr(message: String): String

  /**
   * Translates a formattable message into the current locale.
   * @param message The message to translate
   * @param args Placeholders and their values
   * @return The translated message
   */
  fun tr(message: String, vararg args: Pair<String, String>): String

  /**
   * Translates a message with plural forms into the current locale.
   *
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @return The translated message in the appropriate plural form
   */
  fun trn(singular: String, plural: String, count: Int): String

  /**
   * Translates a message with plural forms into the current locale.
   *
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @return The translated message in the appropriate plural form
   */
  fun trn(singular: String, plural: String, count: Long): String

  /**
   * Translates a formattable message with plural forms into the current locale.
   *
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @param args Additional placeholders to replace in the message
   * @return The translated message in the appropriate plural form with placeholders replaced
   */
  fun trn(singular: String, plural: String, count: Int, vararg args: Pair<String, String>): String

  /**
   * Translates a formattable message with plural forms into the current locale.
   *
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @param args Additional placeholders to replace in the message
   * @return The translated message in the appropriate plural form with placeholders replaced
   */
  fun trn(singular: String, plural: String, count: Long, vararg args: Pair<String, String>): String

  /**
   * Translates a message with context into the current locale.
   *
   * @param context The context for the message
   * @param message The message to translate
   * @return The translated message
   */
  fun trc(context: String, message: String): String

  /**
   * Translates a formattable message with context into the current locale.
   *
   * @param context The context for the message
   * @param message The message to translate
   * @param args Additional placeholders to replace in the message
   * @return The translated message with placeholders replaced
   */
  fun trc(context: String, message: String, vararg args: Pair<String, String>): String

  /**
   * Translates a message with context and plural forms into the current locale.
   *
   * @param context The context for the message
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @return The translated message in the appropriate plural form
   */
  fun trnc(context: String, singular: String, plural: String, count: Int): String

  /**
   * Translates a message with context and plural forms into the current locale.
   *
   * @param context The context for the message
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @return The translated message in the appropriate plural form
   */
  fun trnc(context: String, singular: String, plural: String, count: Long): String

  /**
   * Translates a formattable message with context and plural forms into the current locale.
   *
   * @param context The context for the message
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @param args Additional placeholders to replace in the message
   * @return The translated message in the appropriate plural form with placeholders replaced
   */
  fun trnc(context: String, singular: String, plural: String, count: Int, vararg args: Pair<String, String>): String

  /**
   * Translates a formattable message with context and plural forms into the current locale.
   *
   * @param context The context for the message
   * @param singular The singular form of the message
   * @param plural The plural form of the message
   * @param count The count to determine which form to use
   * @param args Additional placeholders to replace in the message
   * @return The translated message in the appropriate plural form with placeholders replaced
   */
  fun trnc(context: String, singular: String, plural: String, count: Long, vararg args: Pair<String, String>): String
}
