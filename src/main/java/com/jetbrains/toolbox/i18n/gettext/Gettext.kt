package com.jetbrains.toolbox.i18n.gettext

import java.io.InputStream
import java.util.Locale

/**
 * Translations of one locale, read from a gettext catalog (a .po file). A message that the catalog
 * does not hold, or holds untranslated, comes out as its source text: for plurals the singular
 * when n is 1 and the plural otherwise. Placeholders `{{name}}` are then replaced with the values
 * of the arguments named so.
 */
class Gettext private constructor(
  override val locale: Locale,
  private val catalog: PoCatalog,
) : I18n {

  override fun tr(message: String): String =
    catalog.translations(null, message)?.firstOrNull() ?: message

  override fun tr(message: String, vararg args: Pair<String, String>): String =
    substitute(tr(message), args)

  override fun trn(singular: String, plural: String, count: Int): String =
    trn(singular, plural, count.toLong())

  override fun trn(singular: String, plural: String, count: Long): String =
    choose(null, singular, plural, count)

  override fun trn(singular: String, plural: String, count: Int, vararg args: Pair<String, String>): String =
    substitute(trn(singular, plural, count.toLong()), args)

  override fun trn(singular: String, plural: String, count: Long, vararg args: Pair<String, String>): String =
    substitute(trn(singular, plural, count), args)

  override fun trc(context: String, message: String): String =
    catalog.translations(context, message)?.firstOrNull() ?: message

  override fun trc(context: String, message: String, vararg args: Pair<String, String>): String =
    substitute(trc(context, message), args)

  override fun trnc(context: String, singular: String, plural: String, count: Int): String =
    trnc(context, singular, plural, count.toLong())

  override fun trnc(context: String, singular: String, plural: String, count: Long): String =
    choose(context, singular, plural, count)

  override fun trnc(context: String, singular: String, plural: String, count: Int, vararg args: Pair<String, String>): String =
    substitute(trnc(context, singular, plural, count.toLong()), args)

  override fun trnc(context: String, singular: String, plural: String, count: Long, vararg args: Pair<String, String>): String =
    substitute(trnc(context, singular, plural, count), args)

  private fun choose(context: String?, singular: String, plural: String, count: Long): String {
    val forms = catalog.translations(context, singular)
    return forms?.getOrNull(catalog.pluralForms.index(count)) ?: if (count == 1L) singular else plural
  }

  override fun toString(): String = "Gettext($locale)"

  companion object {
    /**
     * The source texts themselves, in English.
     */
    val fallback: I18n = Gettext(Locale.ENGLISH, PoCatalog.EMPTY)

    /**
     * Reads a catalog in the .po format for [locale].
     */
    fun load(locale: Locale, catalog: InputStream): Gettext =
      Gettext(locale, catalog.bufferedReader(Charsets.UTF_8).use { PoCatalog.parse(it.readText()) })

    /**
     * The translations that the program ships for [locale] (the resource `i18n/<language tag>.po`,
     * else the one of the language alone); the source texts where it ships none.
     */
    fun forLocale(locale: Locale, classLoader: ClassLoader = Gettext::class.java.classLoader): I18n {
      val names = listOf(locale.toLanguageTag(), locale.language).distinct()
      for (name in names) {
        val stream = classLoader.getResourceAsStream("i18n/$name.po") ?: continue
        return load(locale, stream)
      }
      return Gettext(locale, PoCatalog.EMPTY)
    }

    /**
     * Arguments apply in order; each replaces its `{{name}}` placeholders.
     */
    internal fun substitute(text: String, args: Array<out Pair<String, String>>): String {
      var result = text
      for ((name, value) in args) {
        result = result.replace("{{$name}}", value)
      }
      return result
    }
  }
}
