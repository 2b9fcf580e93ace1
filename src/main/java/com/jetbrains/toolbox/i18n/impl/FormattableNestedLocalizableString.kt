package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize

internal class FormattableNestedLocalizableString(
    private val context: String?,
    internal val value: String,
    vararg args: Pair<String, LocalizableString>
) : LocalizableStringNode {
    val args = args
    override fun localize(i18n: I18n): String {
        // Each nested argument is localized with the same i18n before substitution. Every nested
        // value must implement LocalizableStringNode, or the cast in localize throws. A null
        // context selects tr, otherwise trc.
        val localized = args.map { it.first to it.second.localize(i18n) }.toTypedArray()
        return if (context == null) i18n.tr(value, *localized) else i18n.trc(context, value, *localized)
    }

    override fun toString(): String {
        return "${this::class.simpleName ?: ""}(value=$value${this.args.joinToString("") { ", ${it.first}=${it.second}" }})"
    }

    override fun hashCode(): Int {
        var result = context?.hashCode() ?: 0
        result = 31 * result + value.hashCode()
        // Nested values count through their own hashCode, and argument order matters.
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other != null && this::class == other::class && context == (other as FormattableNestedLocalizableString).context && value == other.value &&
                this.args.contentEquals(other.args)
    }
}
