/*
 * A suspending callback that ignores its Unit argument and steps back through the given navigator.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.ui.navigation.Navigator

internal class SettingsBackLambda(
    private val navigator: Navigator
) : suspend (Unit) -> Unit {

    override suspend operator fun invoke(value: Unit) {
      this.navigator.back()
   }
}
