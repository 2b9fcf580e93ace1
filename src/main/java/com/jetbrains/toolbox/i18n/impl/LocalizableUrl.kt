/*
 * Rewrites links to a few web hosts by adding a locale path segment taken from the current I18n
 * locale, and returns any other URL unchanged. Instances are made only through of(). localize
 * checks the URL prefix and then looks the locale up in one of two private tables. If the locale
 * is not in the table, the URL comes back as it was.
 */
package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * A URL that should be localized depending on the current [UILanguage].
 */
class LocalizableUrl private constructor(val url: String) : LocalizableStringNode {
    override fun localize(i18n: I18n): String {
        if (url.startsWith("https://www.jetbrains.com/")) {
            val localizedCode = JbWebsiteLocales[i18n.locale] ?: return url
            return url.replaceFirst("https://www.jetbrains.com/", "https://www.jetbrains.com/$localizedCode/")
        }

        if (url.startsWith("https://jb.gg/")) {
            val localizedCode = JbWebsiteLocales[i18n.locale] ?: return url
            val path = url.removePrefix("https://jb.gg/")
            return "https://jb.gg/$localizedCode/$path"
        }

        if (url.startsWith("https://sales.jetbrains.com/")) {
            // This table differs from the main one: it uses shorter codes such as "de", and it
            // also has ZH_TW.
            val localizedCode = SalesWebsiteLocales[i18n.locale] ?: return url
            // Sales URLs are localized only when they already contain an "/en-gb/" segment, and
            // only the first one is swapped. Without that segment the URL is returned unchanged.
            return if (url.contains("/en-gb/")) {
                url.replaceFirst("/en-gb/", "/$localizedCode/")
            } else {
                url
            }
        }

        return url
    }

    companion object {
        /**
         * Wraps the given non-localized URL of the locale-agnostic version of a webpage.
         */
        fun of(url: String) = LocalizableUrl(url)

        // Locale path segments used by the main website and jb.gg links
        private val JbWebsiteLocales = mapOf(
            UILanguage.DE.locale to "de-de",
            UILanguage.ES_ES.locale to "es-es",
            UILanguage.FR.locale to "fr-fr",
            UILanguage.JA.locale to "ja-jp",
            UILanguage.KO.locale to "ko-kr",
            UILanguage.PT_BR.locale to "pt-br",
            UILanguage.RU.locale to "ru-ru",
            UILanguage.ZH_CN.locale to "zh-cn",
        )

        // Locale path segments used by the sales website
        private val SalesWebsiteLocales = mapOf(
            UILanguage.DE.locale to "de",
            UILanguage.ES_ES.locale to "es",
            UILanguage.FR.locale to "fr",
            UILanguage.JA.locale to "ja",
            UILanguage.KO.locale to "ko",
            UILanguage.PT_BR.locale to "pt-br",
            UILanguage.RU.locale to "ru",
            UILanguage.ZH_CN.locale to "zh-cn",
            UILanguage.ZH_TW.locale to "zh-tw",
        )
    }
}
