package com.jetbrains.toolbox.common.i18n

/**
 * [trl] of this text.
 */
fun String.trl(): LocalizableString = trl(this)

/**
 * [notr] of this text.
 */
fun String.notr(): LocalizableString = notr(this)
