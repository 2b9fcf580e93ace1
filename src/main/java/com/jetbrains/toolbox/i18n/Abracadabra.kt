/*
 * Implements I18n as a pseudo-translator. Every tr, trc, trn and trnc overload ignores the
 * context, substitutes {{name}} arguments into the singular text, and then masks its letters.
 * Because substitution happens first, argument values are masked too. The locale is always the
 * library's defaultLocale.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale

import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.defaultLocale

/**
 * Pseudo-translation that substitutes the arguments and then replaces every letter with a placeholder glyph.
 */
@Suppress("UNUSED")
class Abracadabra : I18n {
    override val locale: Locale
        get() {
            return defaultLocale
        }

    override fun marktr(text: String): String {
        return text
    }

    /**
     * \p{L} matches any Unicode letter, so "Run 2 jobs!" becomes "▯▯▯ 2 ▯▯▯▯!", while digits,
     * spaces and punctuation stay.
     */
    override fun tr(text: String): String {
        return text.replace("\\p{L}".toRegex(), "▯")
    }

    override fun tr(text: String, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trc(context: String, text: String): String {
        return tr(text)
    }

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    /**
     * The plural text and n are unused, so the singular text is always shown whatever the count.
     */
    override fun trn(text: String, plural: String, n: Int): String {
        return tr(text)
    }

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trn(text: String, plural: String, n: Long): String {
        return tr(text)
    }

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String {
        return tr(substitute(text, args))
    }

    override fun trnc(context: String, text: String, plural: String, n: Int): String {
        return tr(text)
    }

    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Int,
        vararg args: Pair<String, String>
    ): String {
        return tr(substitute(text, args))
    }

    override fun trnc(context: String, text: String, plural: String, n: Long): String {
        return tr(text)
    }

    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Long,
        vararg args: Pair<String, String>
    ): String {
        return tr(substitute(text, args))
    }

    /**
     * Replaces every occurrence of each {{name}} in argument order. A value that itself contains a
     * later placeholder is replaced again by that later argument. Names with no placeholder leave
     * the text unchanged.
     */
    private fun substitute(it: String, args: Array<out Pair<String, String>>): String {
        var result = it
        args.forEach { parameter ->
            val (name, value) = parameter
            if (result.contains("{{$name}}")) {
                result = result.replace("{{$name}}", value)
            }
        }
        return result
    }
}
