/*
 * Wraps a singular and plural message, a count and named arguments, and localizes them through
 * gettext plural lookup; equality and hashing ignore the optional manager.
 */
package com.jetbrains.toolbox.i18n

import name.kropp.kotlinx.gettext.I18n

class PlurableLocalizableString(
    internal val text: String,
    private val plural: String,
    private val n: Int,
    private val args: Array<out Pair<String, String>>,
    private val localI18n: I18nManager? = null
): LocalizableStringEx {
    override fun localize(i18n: I18n): String {
        // Uses the manager's current I18n when both it and its state value exist, otherwise the
        // caller's.
        return localI18n?.state?.value?.trn(text, plural, n, *args)
            ?: i18n.trn(text, plural, n, *args)
    }

    override fun toString(): String {
        val clsName = this::class.simpleName?:""
        return "$clsName(text=$text, plural=$plural, n=$n${args.joinToString("") { ", ${it.first}=${it.second}" }})"
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + plural.hashCode()
        result = 31 * result + n
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance never equals this one.
        if (this::class != other?.let { it::class }) return false

        other as PlurableLocalizableString

        if (text != other.text) return false
        if (plural != other.plural) return false
        if (n != other.n) return false
        // Arguments compare element by element, matching contentHashCode in hashCode.
        if (!args.contentEquals(other.args)) return false

        return true
    }
}
