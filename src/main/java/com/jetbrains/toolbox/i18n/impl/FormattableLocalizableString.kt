/*
 * Translatable text with named arguments and an optional gettext context. It is rendered through
 * the I18nManager of its holder when one is set, and otherwise through the I18n passed in.
 * Equality and hashing cover the context, the text and the contents of the argument array.
 */
package com.jetbrains.toolbox.i18n.impl

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n

internal class FormattableLocalizableString(
    private val context: String?,
    internal val value: String,
    private val localI18n: I18nManager? = null,
    vararg args: Pair<String, String>
) : LocalizableStringNode {
    internal val args = args
    override fun localize(i18n: I18n): String {
        // When context is present, trc is used; in both branches the state value of localI18n
        // takes precedence over i18n.
        return if (this.context == null) {
            localI18n?.state?.value?.tr(value, *this.args) ?: i18n.tr(value, *this.args)
        } else {
            localI18n?.state?.value?.trc(context, value, *this.args) ?: i18n.trc(context, value, *this.args)
        }
    }

    override fun toString(): String {
        // Prints the text and arguments but not the context, so two unequal strings that differ
        // only in context print the same.
        return "${this::class.simpleName ?: ""}(value=$value${this.args.joinToString("") { ", ${it.first}=${it.second}" }})"
    }

    override fun hashCode(): Int {
        var result = context?.hashCode() ?: 0
        result = 31 * result + value.hashCode()
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return other != null && this::class == other::class && context == (other as FormattableLocalizableString).context &&
                value == other.value && this.args.contentEquals(other.args)
    }
}
