/*
 * A single-method interface that supplies a SettingsStore, so a lambda can implement it.
 */
package com.jetbrains.toolbox

fun interface Provider {
    fun provide(): SettingsStore
}
