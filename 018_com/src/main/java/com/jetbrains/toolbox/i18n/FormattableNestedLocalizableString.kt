package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

import name.kropp.kotlinx.gettext.I18n

class FormattableNestedLocalizableString(
    internal val value: String,
    vararg args: Pair<String, LocalizableString>
) : LocalizableStringEx {
    val args = args
    override fun localize(i18n: I18n): String {
        // Each nested argument is localized with the same i18n before substitution. Every nested
        // value must implement LocalizableStringEx, or the cast in localize throws.
        return i18n.tr(value, *args.map { it.first to it.second.localize(i18n) }.toTypedArray())
    }

    override fun toString(): String {
        return "${this::class.simpleName ?: ""}(value=$value${this.args.joinToString("") { ", ${it.first}=${it.second}" }})"
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        // Nested values count through their own hashCode, and argument order matters.
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other != null && this::class == other::class && value == (other as FormattableNestedLocalizableString).value &&
                this.args.contentEquals(other.args)
    }
}
