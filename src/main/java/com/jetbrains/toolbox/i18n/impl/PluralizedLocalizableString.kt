/*
 * Holds a gettext plural message, its plural form, the count n and named arguments, and resolves
 * them through trn when localized. An optional I18nManager can supply its own translations, which
 * take priority over the I18n passed to localize. Equality and hashing cover the message data but
 * not that manager.
 */
package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class PluralizedLocalizableString(
    internal val text: String,
    private val plural: String,
    private val n: Int,
    private val args: Array<out Pair<String, String>>,
    private val localI18n: I18nManager? = null,
) : LocalizableStringNode {
    override fun localize(i18n: I18n): String {
        // Falls back to the caller's i18n when localI18n, its state or the state's value is null.
        return localI18n?.state?.value?.trn(text, plural, n, *args) ?: i18n.trn(text, plural, n, *args)
    }

    override fun toString(): String {
        return "${this::class.simpleName ?: ""}(text=$text, plural=$plural, n=$n" +
            args.joinToString("") { ", ${it.first}=${it.second}" } + ")"
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + plural.hashCode()
        result = 31 * result + n
        // Arrays compare by identity by default, so the args are hashed and compared by content.
        // The pairs must also be in the same order.
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false

        other as PluralizedLocalizableString

        if (text != other.text) return false
        if (plural != other.plural) return false
        if (n != other.n) return false
        if (!args.contentEquals(other.args)) return false

        return true
    }
}
