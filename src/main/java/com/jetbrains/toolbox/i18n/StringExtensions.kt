package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * [trl] of this text, with `{{name}}` placeholders filled from [args].
 */
fun String.trl(vararg args: Pair<String, String>): LocalizableString = trl(this, *args)

/**
 * [notr] of this text.
 */
fun String.notr(): LocalizableString = notr(this)

/**
 * [trll] of this text, with `{{name}}` placeholders filled from localizable [args].
 */
fun String.trll(vararg args: Pair<String, LocalizableString>): LocalizableString = trll(this, *args)
