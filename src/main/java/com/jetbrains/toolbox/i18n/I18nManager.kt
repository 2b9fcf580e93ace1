/*
 * Holds the current I18n in a StateFlow whose value localizing strings read.
 */
package com.jetbrains.toolbox.i18n

import kotlinx.coroutines.flow.StateFlow

import name.kropp.kotlinx.gettext.I18n

@Suppress("UNUSED")
interface I18nManager {
    val state: StateFlow<I18n>
}
