/*
 * Holds the process-wide translator and replaces it when the UI locale changes; l10nMaybe then
 * picks a string from a map keyed by the current locale's language tag and otherwise returns the
 * fallback.
 */
package com.jetbrains.toolbox

import java.util.Locale
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import org.xnap.commons.i18n.I18nFactory

var i18n: I18n = I18nFactory.getI18n(SettingsManager::class.java, Locale.ENGLISH, I18nFactory.READ_PROPERTIES)


fun setupLocale(locale: Locale) {
    Logger.info("UI Locale set to " + locale)
    // If loading fails, the previous translator stays in place and only an error is logged.
    try {
        i18n = I18nFactory.getI18n(SettingsManager::class.java, locale, I18nFactory.READ_PROPERTIES)
    } catch (t: Throwable) {
        Logger.error(t, "Locale not set: " + t.message)
    }

}


/**
 * Matching uses the full tag, so with locale en-US a map holding only "en" yields the fallback.
 */
fun l10nMaybe(fallback: String, translations: Map<String, String>): String {
    val current = i18n.locale.toLanguageTag() ?: ""
    return if (translations.containsKey(current)) {
        translations[current] ?: fallback
    } else {
        fallback
    }
}
