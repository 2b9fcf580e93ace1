package com.jetbrains.toolbox.i18n.gettext

import java.text.MessageFormat

/**
 * Translates a message with plural forms and formats the chosen form with [args] as a
 * [MessageFormat] pattern in the translation's locale (`{0}`, `{0,number,integer}`).
 */
fun I18n.trn(singular: String, plural: String, count: Long, vararg args: Any?): String =
  MessageFormat(trn(singular, plural, count), locale).format(args)

/**
 * Same as the [Long] count overload.
 */
fun I18n.trn(singular: String, plural: String, count: Int, vararg args: Any?): String =
  trn(singular, plural, count.toLong(), *args)
