package com.jetbrains.toolbox.common.i18n

/**
 * [trl] of this text, with `{{name}}` placeholders filled from [args].
 */
fun String.trl(vararg args: Pair<String, String>): LocalizableString = trl(this, *args)

/**
 * [notr] of this text.
 */
fun String.notr(): LocalizableString = notr(this)
