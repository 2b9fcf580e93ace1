/*
 * Holds one shared gettext-commons I18n instance, lets callers change its locale, and formats
 * translated text and dates through it. setupLocale replaces the module-level i18n variable, and
 * tra, trd and l10nMaybe all read that variable's locale rather than the receiver's. Their output
 * therefore follows the last successful setupLocale call. The date patterns and log prefixes come
 * from a table built by decodeStringTable, which is declared first so that it exists before the
 * initialisers that index it.
 */
@file:JvmName("I18nKt")

package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.UILanguage
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import org.xnap.commons.i18n.I18nFactory

private val stringTable: Array<String> = decodeStringTable()

private val DEFAULT_LOCALE: Locale = Locale.ENGLISH

/**
 * Keys are UILanguage.toString() values but are matched against Locale.toLanguageTag(), so a
 * locale only gets a pattern when its tag equals one of these keys.
 */
private val localesToDateFormats: Map<String, String> = mapOf<kotlin.String, kotlin.String>(
  UILanguage.DE.toString() to stringTable[15],
  UILanguage.EN.toString() to stringTable[16],
  UILanguage.ES_ES.toString() to stringTable[23],
  UILanguage.FR.toString() to stringTable[1],
  UILanguage.JA.toString() to stringTable[17],
  UILanguage.KO.toString() to stringTable[0],
  UILanguage.PT_BR.toString() to stringTable[32],
  UILanguage.RU.toString() to stringTable[24],
  UILanguage.ZH_CN.toString() to stringTable[27]
)

/**
 * The instance is first created with flag value 2. If that throws, the error is logged and a
 * second instance is created with flag value 1, so loading this file does not fail on the first
 * attempt.
 */
var i18n: I18n = try {
  I18nFactory.getI18n(com.jetbrains.toolbox.i18n.I18N::class.java, DEFAULT_LOCALE, 2)
} catch (e: Throwable) {
  Logger.warn(stringTable[25] + e.message)

  I18nFactory.getI18n(com.jetbrains.toolbox.i18n.I18N::class.java, DEFAULT_LOCALE, 1)
}

fun setupLocale(locale: Locale): I18n {
  // The instance is only rebuilt when the locale really changes. On failure the error is logged
  // and the previous instance is kept, so the returned value can still have the old locale.
  if (i18n.locale != locale) {
    try {
      i18n = I18nFactory.getI18n(com.jetbrains.toolbox.i18n.I18N::class.java, locale, 2)
      Logger.info(stringTable[4] + locale)
    } catch (e: Throwable) {
      Logger.error(e, stringTable[26] + e.message)

    }
  }
  return i18n
}

fun l10nMaybe(
    s: String,
    translations: Map<String, String>,
): String {
  // For example, Locale.JAPANESE gives the tag "ja", so a map with a "ja" key supplies the text;
  // any other tag returns s.
  val languageTag = i18n.locale.toLanguageTag() ?: ""
  if (translations.containsKey(languageTag)) return translations[languageTag] ?: s
  return s
}

fun I18n.tra(
    text: kotlin.String,
    vararg parameters: Pair<kotlin.String, kotlin.String>,
): kotlin.String {
  // For each pair, if the translated text contains the name framed by table entries 2 and 6, every
  // occurrence of the name framed by entries 3 and 18 becomes the value. Pairs are applied in the
  // order given.
  var s = i18n.tr(text)
  for (r in parameters) {
    val (replacementParam, replacementValue) = r
    if (s.contains(stringTable[2] + replacementParam + stringTable[6])) {
      s = s.replace(stringTable[3] + replacementParam + stringTable[18], replacementValue)
    }
  }
  return s
}

fun I18n.trd(date: Instant): kotlin.String {
  val locale = i18n.locale
  val languageTag = locale.toLanguageTag()
  return if (languageTag in localesToDateFormats) {
    // The conversion uses the UTC offset in effect now for every date. Languages without a pattern
    // fall back to the ISO-8601 text from Instant.toString.
    val dateTime = LocalDateTime.ofInstant(date, OffsetDateTime.now().offset)
    DateTimeFormatter.ofPattern(localesToDateFormats[languageTag]).withLocale(locale).localizedBy(locale)
      .format(dateTime)
  } else date.toString()
}

fun I18n.trd(date: kotlin.String): kotlin.String {
  val languageTag = i18n.locale.toLanguageTag()
  // Only languages with a pattern parse the input, so for other languages the string is returned
  // unchanged even when it is not a valid instant. For known languages, Instant.parse throws on
  // text it cannot parse.
  return if (languageTag in localesToDateFormats) trd(Instant.parse(date)) else date
}

// Decodes the two encrypted string blobs into the lookup table, chunk by chunk.
private fun decodeStringTable(): Array<String> {
  // There are 33 slots, and each decoded chunk fills the next one. The unchecked cast at the end
  // assumes that every slot was filled.
  val strings = arrayOfNulls<String>(33)
  var idx = 0
  var data = ""
  var length = data.length
  var chunkLength = 9
  var pos = -1
  var hashMask = 66
  var secondBlob = false
  while (true) {
    pos++
    strings[idx++] = decodeString(hashMask, decodeChars(data.substring(pos, pos + chunkLength).toCharArray()))
    pos += chunkLength
    if (pos < length) {
      // The character after each chunk is not part of any string; its code gives the length of the
      // next chunk, and pos++ at the top of the loop skips over it.
      chunkLength = data[pos].code
      continue
    }
    // When the first blob ends, the state resets for the second blob, which has its own
    // first-chunk length of 11 and mask 53. When the second blob ends, the loop stops.
    if (secondBlob) break
    data = ""
    length = data.length
    chunkLength = 11
    pos = -1
    hashMask = 53
    secondBlob = true
  }
  @Suppress("UNCHECKED_CAST")
  return strings as Array<String>
}

private fun decodeChars(chars: CharArray): CharArray {
  if (chars.size < 2) { // single-character strings get an extra xor
      chars[0] = (chars[0].code xor 0xa).toChar()
  }
  return chars
}

private fun decodeString(hashMask: Int, chars: CharArray): String {
  val limit = chars.size
  var xorOffset = 0
  while (xorOffset < limit) {
      val chr = chars[xorOffset]
      val mod = xorOffset % 7
      // The key repeats every 7 positions. For example, at index 8 the remainder 8 % 7 = 1 picks
      // 70, so with mask 66 the character is XORed with 66 xor 70 = 4.
      val charsPerLocale = if (mod == 0) 32 else if (mod == 1) 70 else if (mod == 2) 91 else if (mod == 3) 75 else if (mod == 4) 11 else if (mod == 5) 34 else 10
      chars[xorOffset] = (chr.code xor hashMask xor charsPerLocale).toChar()
      xorOffset++
  }
  // The result is interned, so equal table entries share one String instance.
  return String(chars).intern()
}
