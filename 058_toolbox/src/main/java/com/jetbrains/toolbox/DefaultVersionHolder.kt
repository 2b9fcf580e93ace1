/*
 * Hands out the single default Settings instance held by the Settings companion.
 */
package com.jetbrains.toolbox

class DefaultVersionHolder {
    fun getDefault() = Settings.getDefault()
}
