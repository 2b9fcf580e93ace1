package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * [trl] of this text.
 */
fun String.trl(): LocalizableString = trl(this)

/**
 * [notr] of this text.
 */
fun String.notr(): LocalizableString = notr(this)
