/*
 * Suspending callback that ignores its Unit argument and calls back on the given Navigator.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.ui.navigation.Navigator

private class SettingsBackAction(private val navigator : Navigator) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        navigator.back()
    }
}
